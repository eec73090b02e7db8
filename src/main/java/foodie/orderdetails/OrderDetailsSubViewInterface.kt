/*
 * Contract for an order details section: inflate it, redraw it from state, and emit.
 */
package foodie.orderdetails

interface OrderDetailsSubViewInterface {
    fun inflate()
    fun refresh(checkoutState: OrderDetailsState)
    fun emit()
}
