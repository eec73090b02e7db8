/*
 * Defines three fixed product type constants, one named UNDEFINED, with no data attached.
 */
package foodie.apiresponses.entry

enum class ProductType {
    UNDEFINED,
    KT,
    PT
}
