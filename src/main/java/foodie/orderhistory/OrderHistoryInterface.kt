/*
 * Contract between the order-history screen and its view model. The screen starts loads and paging
 * through ViewModel, and results come back through the View callbacks.
 */
package foodie.orderhistory

import foodie.apiresponses.order.FoodieOrderListResponse

interface OrderHistoryInterface {
    interface ViewModel {
        fun attachView(view: View)
        fun loadCollectionStores()
        fun loadMore(orderCount: Int)
        fun detachView()
        fun fetchUserOrders(page: Int)
    }

    interface View {
        fun showUserOrders(response: FoodieOrderListResponse)
        fun showNoOrders()
        fun showLoader(isLoading: Boolean)
        fun refreshView()
    }
}
