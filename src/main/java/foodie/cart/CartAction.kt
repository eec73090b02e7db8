/*
 * Lists three cart operations, visible only within this module.
 */
package foodie.cart

internal enum class CartAction {
    ADD,
    REMOVE,
    UPDATE
}
