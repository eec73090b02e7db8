/*
 * Loads the user's order list one page at a time, and also loads the collection stores. Each
 * request is retried through RetryWithDelayObservable and delivers its result on the main thread.
 * Order results go to the view, which must be attached first, and detachView clears any pending
 * requests.
 */
package foodie.orderhistory

import android.content.Context

import foodie.api.FoodieApiInterface
import foodie.apiresponses.foodieCheckout.CollectionStoresResponse
import foodie.apiresponses.order.FoodieOrderListResponse
import foodie.util.PickupStoresUtil
import foodie.util.RetryWithDelayObservable

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class FoodieOrderHistoryViewModel(private val foodieApi: FoodieApiInterface, val context: Context):
    OrderHistoryInterface.ViewModel {

    private lateinit var view: OrderHistoryInterface.View
    private val subscription = CompositeDisposable()

    override fun attachView(view: OrderHistoryInterface.View) {
        this.view = view
    }

    override fun detachView() {
        subscription.clear()
    }

    override fun fetchUserOrders(page: Int) {
        subscription.add(foodieApi.getUserOrderList(page = page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe({ it ->
                view.showLoader(false)
                it?.let {
                    if (it.status == 200) {
                        // A 200 response with null or empty orders shows the empty state. Any
                        // other status only hides the loader.
                        if(!it.message.orders.isNullOrEmpty())
                            view.showUserOrders(it)
                        else
                            view.showNoOrders()
                    }
                }
            }, {
                view.showLoader(false)
            })
        )
    }

    override fun loadMore(orderCount: Int) {
        // Pages hold twenty orders, so the page is found by integer division: 45 loaded orders
        // gives page 45 / 20 = 2.
        val page = orderCount / 20
        fetchUserOrders(page = page)
    }

    override fun loadCollectionStores() {
        subscription.add(foodieApi.getCollectionStores()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe {
                // The stores response is stored through PickupStoresUtil and is not passed to the
                // view.
                PickupStoresUtil(context).pickupStoresResponse = it
            }
        )
    }
}
