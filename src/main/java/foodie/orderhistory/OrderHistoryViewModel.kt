/*
 * Loads a user's order history from the retailer API one page at a time and passes each page to an
 * attached view. getUserOrders requests the current page, and loadMoreOrders moves to the next
 * page before requesting it. Each request runs on the IO scheduler, goes through
 * RetryWithDelayObservable on errors, and delivers its result on the main thread while toggling
 * the view's loading state. A view must be attached for results to reach anyone. detachView
 * cancels pending requests and drops the view.
 */
package foodie.orderhistory

import foodie.api.RetailerApiInterface
import foodie.apiresponses.checkout.Order
import foodie.apiresponses.checkout.OrderListResponse
import foodie.util.RetryWithDelayObservable

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class OrderHistoryViewModel(val retailerApiUtil: RetailerApiInterface) : OrderHistoryVVM.ViewModel {

    private var view: OrderHistoryVVM.View? = null
    private var subscription: CompositeDisposable = CompositeDisposable()
    private val ordersPerPage = 10
    override var currentPage = 1
    override var lastOrderPage: List<Order> = arrayListOf()

    override fun getUserOrders(userId: String) {
        loadOrders(userId)
    }

    override fun loadMoreOrders(userId: String) {
        // The counter moves forward before the request is made, and the error path leaves it
        // unchanged.
        currentPage++
        loadOrders(userId)
    }

    override fun detachView() {
        // clear() disposes pending requests but leaves the container usable for later loads,
        // unlike dispose().
        subscription.clear()
        view = null
    }

    override fun attachView(view: OrderHistoryVVM.View) {
        this.view = view
    }


    private fun loadOrders(userId: String) {
        view?.setLoading(true)
        // Results and errors are only delivered if the subscription is still held in the
        // container, so a detach before completion discards them.
        subscription.add(retailerApiUtil.getOrders(getParams(currentPage, userId))
                    .subscribeOn(Schedulers.io())
                    .retryWhen(RetryWithDelayObservable(3, 3000))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnTerminate{
                        // This runs after success and after a final error, so the loading
                        // indicator is hidden in both cases.
                        view?.setLoading(false)
                    }
                    .subscribe({
                        if (view != null) {
                            lastOrderPage = it.orders
                            view!!.onOrdersReady(currentPage, it.orders, hasMoreOrders(it))
                        }
                    }, {
                        if (view != null) {
                            println("error: $it")
                            view!!.showNoItems()
                        }
                    }))
    }

    private fun hasMoreOrders(newOrders: OrderListResponse) : Boolean{
        // Any page other than the last counts as having more: with totalPages 3, page 2 gives true
        // and page 3 gives false; with totalPages 0, page 1 gives true.
        return newOrders.meta.pagination.totalPages != currentPage
    }

    /**
     * The query asks for pages of ordersPerPage (10) orders, numbered from 1.
     */
    private fun getParams(page: Int, userId: String): HashMap<String, String> {
        val map = HashMap<String, String>()
        map["customer_id"] = userId
        map["page_size"] = ordersPerPage.toString()
        map["page"] = page.toString()
        return map
    }
}
