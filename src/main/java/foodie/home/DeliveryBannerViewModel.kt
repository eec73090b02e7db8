package foodie.home

import android.content.Context

import foodie.api.FoodieApiInterface
import foodie.apiresponses.order.FoodieOrderListResponse
import foodie.util.OrdersDataUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.SharedPrefsUtil
import foodie.util.UserUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlin.comparisons.compareBy
import kotlin.comparisons.nullsLast

/**
 * Chooses which active order the home banner shows, reusing the saved order list while it is still
 * usable.
 */
class DeliveryBannerViewModel(private val foodieApi: FoodieApiInterface, val context: Context) :
    DeliveryBannerInterface.ViewModel {

    /**
     * Set by attachView(). Every banner method reads it, so attachView() must run before any of
     * them.
     */
    private lateinit var view: DeliveryBannerInterface.View
    private val ordersDataUtil = OrdersDataUtil(context)
    private val userUtil by lazy { UserUtil(context) }
    private val sharedPrefsUtil by lazy { SharedPrefsUtil(context) }
    // Holds the order list subscriptions so they can be cleared in detachView().
    private val subscription = CompositeDisposable()

    override fun attachView(view: DeliveryBannerInterface.View) {
        this.view = view
    }

    /**
     * Logged-out users get no banner, and swipe-to-refresh is turned off.
     */
    override fun fetchUpcomingOrderData() = if (!userUtil.isUserLoggedIn()) {
        view.hideInfoBanner()
        view.enableSwipeToRefresh(false)
    } else {
        val orderListResponse = ordersDataUtil.orderListResponse

        /*
         * Use the locally saved order list unless it is missing, unsuccessful or a refresh
         * of the order list has been requested; otherwise fetch the active orders again.
         */
        if (orderListResponse != null && orderListResponse.status == 200 && !sharedPrefsUtil.getRefreshOrderList()) {
            setBanner(orderListResponse)
        } else {
            // The flag is reset before fetching, so one refresh request causes one fetch.
            sharedPrefsUtil.setRefreshOrderList(false)
            getActiveOrders()
        }
    }

    override fun getActiveOrders() {
        subscription.add(foodieApi.processingOrderList
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe({ response ->
                if (response != null && response.status == 200) {
                    // Saved so later fetchUpcomingOrderData() calls can skip the network.
                    ordersDataUtil.orderListResponse = response
                    setBanner(response)
                }
            }, {
                // The banner is left as it is when the request cannot complete.
            }))
    }

    /*
     * Shows the order with the earliest delivery start time in the banner,
     * or removes the banner when there are no orders
     */
    private fun setBanner(response: FoodieOrderListResponse) {
        val orders = response.message.orders
        if (!orders.isNullOrEmpty()) {
            // Orders without a start time sort last. Start times [null, 30, 10] pick 10. If all
            // are null, the first order in the list is kept because the sort is stable.
            val order = orders.sortedWith(compareBy(nullsLast()) { order ->
                order.deliveryStartTime
            }).first()
            view.enableSwipeToRefresh(true)
            view.setBannerInfo(order)
        } else {
            view.removeBannerView()
        }
    }

    /**
     * Disposes pending order list requests so no result reaches a detached view.
     */
    override fun detachView() {
        subscription.clear()
    }
}
