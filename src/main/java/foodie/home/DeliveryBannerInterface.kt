/*
 * Defines a delivery banner view and its view model, which attaches a view, loads orders and
 * shows, hides or removes the banner.
 */
package foodie.home

import foodie.apiresponses.order.Order

interface DeliveryBannerInterface {

    interface View {
        fun setBannerInfo(order: Order)
        fun hideInfoBanner()
        fun enableSwipeToRefresh(enable: Boolean)
        fun removeBannerView()
    }

    interface ViewModel {
        fun attachView(view: View)
        fun getActiveOrders()
        fun fetchUpcomingOrderData()
        fun detachView()
    }
}
