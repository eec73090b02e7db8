/*
 * Declares the order details screen and its view model. The view model attaches to a view,
 * refreshes an order by id and copies order items or a whole order into the cart. The view renders
 * state, loading, messages and the copy and edit buttons.
 */
package foodie.orderdetails

import android.content.Context

import foodie.apiresponses.checkout.Order
import foodie.apiresponses.entry.Entry

interface OrderDetailsVVM {
    interface View {
        fun renderViews()
        fun refreshState(checkoutState: OrderDetailsState)
        fun setLoading(loading: Boolean)
        fun onOrderReady(order: Order)
        fun displayMessage(msg: String)
        fun copyOrderButtonPressed()
        fun editOrderButtonPressed()

    }

    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        fun refreshOrder(id: String)
        fun getOrderProducts(): List<Entry>?
        fun getRefreshedOrder(): Order?
        fun addOrderItemsToCart(productList: List<Entry>, context: Context)
        fun copyOrderToCart(checkoutState: OrderDetailsState, context: Context)
    }
}
