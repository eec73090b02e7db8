/*
 * Declares the order-history contract: the view receives loading state, a page of orders with a
 * has-more flag, or an empty notice, and the view model fetches pages per user.
 */
package foodie.orderhistory

import foodie.apiresponses.checkout.Order

class OrderHistoryVVM {

    interface View {
        fun orderItemSelected()
        fun setLoading(isLoading: Boolean)
        fun onOrdersReady(currentPage: Int, orders: List<Order>, hasMoreOrders: Boolean)
        fun showNoItems()
    }

    interface ViewModel {
        val currentPage: Int
        fun attachView(view: View)
        fun detachView()
        val lastOrderPage: List<Order>
        fun getUserOrders(userId: String)
        fun loadMoreOrders(userId: String)
    }
}
