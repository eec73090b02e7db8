/*
 * Loads an order's details and copies its products into the cart for an attached view.
 * refreshOrder fetches the order from the retailer API off the main thread and passes it to the
 * view. copyOrderToCart looks up each order part's SKUs on the foodie API and gathers the returned
 * entries, then hands them to addOrderItemsToCart once every part has answered. attachView must
 * come first, because results are dropped while no view is set.
 */
package foodie.orderdetails

import android.app.Activity
import android.content.Context

import foodie.api.FoodieApiInterface
import foodie.api.RetailerApiInterface
import foodie.apiresponses.checkout.Order
import foodie.apiresponses.entry.Entry
import foodie.cart.CartUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.Timer
import java.util.TimerTask

class OrderDetailsViewModel(
    var retailerApiUtil: RetailerApiInterface,
    var foodieApiUtil: FoodieApiInterface
) : OrderDetailsVVM.ViewModel {

    /**
     * Null between detachView and attachView, and every callback checks it before touching the
     * screen.
     */
    private var view: OrderDetailsVVM.View? = null
    /**
     * Holds refreshOrder's request so detachView can dispose of it; clear() leaves the container
     * usable for a later attach.
     */
    private var subscription: CompositeDisposable = CompositeDisposable()
    private var orderProducts: List<Entry> = ArrayList()
    private lateinit var refreshedOrder: Order
    /**
     * Throws UninitializedPropertyAccessException until a refresh has succeeded while a view was
     * attached.
     */
    override fun getRefreshedOrder(): Order = refreshedOrder

    override fun getOrderProducts(): List<Entry> = orderProducts

    override fun detachView() {
        subscription.clear()
        view = null
    }

    override fun attachView(view: OrderDetailsVVM.View) {
        this.view = view
    }

    override fun refreshOrder(id: String) {
        view?.setLoading(true)
        subscription.add(
            retailerApiUtil.getOrder(id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnTerminate {
                        // Runs after both success and error, so the loading indicator is turned
                        // off either way.
                        view?.setLoading(false)
                    }
                    .subscribe(
                        { order ->
                            if (view != null) {
                                refreshedOrder = order.order
                                view!!.onOrderReady(order.order)
                            }
                        }, { throwable ->
                            if (view != null) {
                                println("error: $throwable")
                            }
                        }
                    )
        )
    }

    override fun copyOrderToCart(orderDetailsState: OrderDetailsState, context: Context) {
        view?.setLoading(true)

        val productList = mutableListOf<Entry>()
        // Counts the responses still awaited, one per part; with no order or no parts nothing is
        // requested, so loading is switched off at once.
        var pendingParts = orderDetailsState.order?.parts?.size ?: 0
        if (pendingParts == 0) {
            view?.setLoading(false)
        }

        orderDetailsState.order?.parts?.forEachIndexed { indexPart, it ->
            var skus = mutableListOf<String>()

            it.products.forEach {
                skus.add(it.sku)
            }
            // Joins all of the part's SKUs with commas, since the limit equals the list size; for
            // example ["a", "b"] gives "a,b".
            foodieApiUtil.getMultipleEntry(searchQuery = skus.joinToString(",", "", "", skus.size, ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ entry ->
                    productList.addAll(entry.message.products)
                    pendingParts--

                    // Products from every response are collected in productList, and the cart is
                    // filled when the responses for all parts have arrived.
                    if (pendingParts == 0) {
                        orderProducts = productList
                        addOrderItemsToCart(orderProducts, context)
                    }
                }, { throwable ->
                    println("error: $throwable")
                    view?.setLoading(false)
                })
        }
    }

    override fun addOrderItemsToCart(productList: List<Entry>, context: Context) {
        if (productList.isNotEmpty()) {
            // The items are added on a Timer thread after a 1000 ms delay, so screen updates are
            // posted back with runOnUiThread.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    productList.forEachIndexed { index, entry ->
                        CartUtil.Companion.addItem(context, entry)
                        // Runs once, after the last item has been added
                        if (index == productList.size - 1) {
                            // The context passed in must be an Activity; any other Context throws
                            // ClassCastException here.
                            val activity = context as Activity
                            activity.runOnUiThread(Runnable {
                                if (view != null) {
                                    view!!.setLoading(false)
                                    view!!.displayMessage(getProductAddedMessage(productList))
                                }
                            })
                        }
                    }
                }
            }, 1000)
        } else {
            // There is nothing to add, so only the loading indicator is cleared.
            view?.setLoading(false)
        }
    }

    /**
     * More than one item gets the plural wording, so 3 entries give "3 tuotetta lisätty koriin",
     * while a single entry gets the singular form.
     */
    private fun getProductAddedMessage(productList: List<Entry>): String =
        if (productList.size > 1) productList.size.toString() + " tuotetta lisätty koriin"
        else productList.size.toString() + " tuotte lisätty koriin"
}
