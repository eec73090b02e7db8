/*
 * Defines the shared contract for checkout subviews: rebuilding from state, publishing it, and
 * exposing it as a stream.
 */
package foodie.checkout.orderpart

import foodie.checkout.CheckoutState

import io.reactivex.Observable

interface OrderSubviewInterface {
    fun refresh(checkoutState: CheckoutState)
    fun emit()
    val observer: Observable<CheckoutState>
    fun inflate()
}
