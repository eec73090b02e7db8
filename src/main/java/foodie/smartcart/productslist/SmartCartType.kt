/*
 * Kinds of smart cart. They are passed by ordinal, so the order of entries matters.
 */
package foodie.smartcart.productslist

enum class SmartCartType {
    FREQUENTLY_PURCHASED,
    YOU_MAY_NEED,
    RECOMMENDATIONS
}
