/*
 * Connects the cart screen's view to the locally cached cart, the order cache and the server API.
 * attachView stores the view, subscribes to CartResponse events on RxBus and draws the cached
 * order info. After that, each such event reloads the cached cart into the view. The bulk edits
 * read the cached cart, change its items, save it, send the change through CartUtil and publish it
 * on RxBus, which triggers that reload. refresh and checkOrderInfo fetch from the server, update
 * the caches and render. detachView clears the bus subscription and cancels coroutine work and any
 * queued refresh.
 */
package foodie.cart

import android.content.Context
import android.widget.Toast

import com.lordalio.Foodie.R

import foodie.apiresponses.cart.CartResponse
import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.order.FoodieOrderListResponse
import foodie.util.ActionUtil
import foodie.util.FoodieApiUtil
import foodie.util.OrdersDataUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.RxBus
import foodie.util.Util

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class CartViewModel(val context: Context) : CartInterface.ViewModel {
    private val apiUtil by lazy { FoodieApiUtil(context) }
    private val cartDataUtil by lazy { CartDataUtil(context) }
    private val foodieApiUtil by lazy { FoodieApiUtil(context) }
    private val actionUtil by lazy { ActionUtil(context) }
    private val ordersDataUtil by lazy { OrdersDataUtil(context) }
    /**
     * Only the RxBus listener and checkOrderInfo's request are added here, so detachView's clear
     * stops just those two.
     */
    private var subscription = CompositeDisposable()
    /**
     * Every render path calls this, so attachView must run before any other method or the lateinit
     * access throws.
     */
    lateinit var view: CartInterface.View
    /**
     * detachView cancels only the children of this Job, so the scope stays usable when a view is
     * attached again.
     */
    private val coroutineScope = CoroutineScope(Job() + Dispatchers.IO)


    override fun attachView(view: CartInterface.View) {
        this.view = view
        // The published object is ignored, and the cart is re-read from the cache instead, so
        // callers must save before publishing.
        subscription.add(RxBus.listen(CartResponse::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { getShoppingList() })
        // Shows the cached order info at once, before any network call updates it.
        renderOrderListResponse(ordersDataUtil.orderListResponse)
    }

    override fun detachView() {
        subscription.clear()
        coroutineScope.coroutineContext.cancelChildren()
        CartUtil.cancelEnqueuedRefresh()
    }

    override fun getShoppingList() {
        // The safe calls skip rendering entirely when there is no cached cart source.
        cartDataUtil.cartResponse?.subscribeOn(Schedulers.io())?.run {
            observeOn(AndroidSchedulers.mainThread())?.subscribe {
                renderCartResponse(it)
            }
        }
    }

    override fun initialRefresh() {
        coroutineScope.launch {
            // The callback gets a success flag: true reloads the cached cart, and false shows the
            // error state.
            CartUtil.enqueueRefresh(context) {
                if (it) {
                    getShoppingList()
                } else {
                    view.showError()
                }
            }
        }
    }

    override fun refresh() {
        // zipWith waits for one result from each request. If either one fails, nothing is saved
        // and only the error is shown.
        apiUtil.processingOrderList.zipWith(apiUtil.shoppingList,
                BiFunction { orderList: FoodieOrderListResponse, shoppingList: CartResponse -> orderList to shoppingList })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Both caches are written before rendering, so a later getShoppingList or
                    // attachView sees the same data.
                    ordersDataUtil.orderListResponse = it.first
                    renderOrderListResponse(it.first)
                    cartDataUtil.saveCartResponse(it.second)
                    renderCartResponse(it.second)
                }, {
                    view.showError()
                })
    }

    override fun shareShoppingList(sharingOptionText: String, userEmail: String) {
        // Email is tested before phone number, so text that passes both checks is shared by email.
        when {
            Util.isValidEmail(sharingOptionText) -> {
                foodieApiUtil.shareShoppingListByEmail(sharingOptionText, userEmail)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // A null response and a non-200 status both count as failure.
                            if (it != null && it.status == 200) {
                                Toast.makeText(context, R.string.sharing_success, Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(context, R.string.sharing_error, Toast.LENGTH_LONG).show()
                            }
                        }, {
                            Toast.makeText(context, R.string.sharing_error, Toast.LENGTH_LONG).show()
                        })
                // The dialog closes as soon as the request is sent; the result arrives later as a
                // toast. Invalid input leaves the dialog open.
                view.dismissSharingOptionsDialog()
            }
            Util.isValidNumber(sharingOptionText) -> {
                foodieApiUtil.shareShoppingListBySms(sharingOptionText).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            if (it != null && it.status == 200) {
                                Toast.makeText(context, R.string.sharing_success, Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(context, R.string.sharing_error, Toast.LENGTH_LONG).show()
                            }
                        }, {
                            Toast.makeText(context, R.string.sharing_error, Toast.LENGTH_LONG).show()
                        })
                view.dismissSharingOptionsDialog()
            }
            else -> Toast.makeText(context, "Invalid email or contact number", Toast.LENGTH_SHORT).show()
        }

    }

    override fun saveShoppingList(shoppingListName: String) {
        // Only names of 1 to 1999 characters are sent. An empty name also gets the long-name
        // message.
        if (shoppingListName.isNotEmpty() && shoppingListName.length < 2000) {
            // A fresh shopping list is fetched and cached first, because the save request needs
            // its crc. This callback has no observeOn, so it runs on an io thread.
            foodieApiUtil.shoppingList.subscribeOn(Schedulers.io()).subscribe({
                cartDataUtil.saveCartResponse(it)
                foodieApiUtil.saveShoppingList(shoppingListName, it?.message?.shoppingList?.crc!!)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            if (it != null && it.status == 200) {
                                Toast.makeText(context, context.getString(R.string.shopping_list_saved), Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, context.getString(R.string.shopping_list_save_failed), Toast.LENGTH_SHORT).show()
                            }
                        }, {
                            Toast.makeText(context, context.getString(R.string.shopping_list_save_failed), Toast.LENGTH_SHORT).show()
                        })
            }, {
                // The outer error callback runs off the main thread, so the toast is posted to the
                // main thread.
                AndroidSchedulers.mainThread().scheduleDirect {
                    Toast.makeText(context, context.getString(R.string.shopping_list_save_failed), Toast.LENGTH_SHORT).show()
                }
            })
        } else {
            Toast.makeText(context, context.getString(R.string.shopping_list_save_long_name), Toast.LENGTH_SHORT).show()
        }
    }

    override fun clearShoppingList() {
        CartUtil.clearCart()
    }

    override fun clearBoughtShoppingListItems() {
        // Bought items are collected from the cached cart, removed on the server, dropped from the
        // local list, and then the totals are recalculated and the cart is saved and published.
        var boughtItems: List<ShoppingItem>?
        cartDataUtil.cartResponse.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
                    boughtItems = it.message.shoppingList.shoppingListItems.filter { it.bought }
                    // This scope is separate from coroutineScope, so detachView does not cancel
                    // this work.
                    CoroutineScope(Dispatchers.Main).launch {
                        // The removals start as child jobs, and the local list is changed without
                        // waiting for their results.
                        boughtItems?.map { item ->
                            async {
                                CartUtil.removeItems(item, it)
                            }
                        }
                        boughtItems?.forEach { i ->
                            it.message?.shoppingList?.shoppingListItems?.remove(i)
                        }

                        // Example: bought A (alcohol) and unbought B (no alcohol) leave only B, so
                        // the cart's alcohol flag is cleared.
                        if (!it.message.shoppingList.shoppingListItems.any { it.entry.containsAlcohol }) {
                            it.message.shoppingList.containsAlcohol = false
                        }
                        CartUtil.saveAndPublish(context, CartUtil.calculateCartTotals(it))
                    }
                }
    }

    override fun checkAllCartItems(isChecked: Boolean) {
        cartDataUtil.cartResponse.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
                    // Only checking has an effect, setting allowReplace on every item. Unchecking
                    // does nothing.
                    if (isChecked) {
                        it.message.shoppingList.shoppingListItems.forEach {
                            it.allowReplace = true
                        }
                        cartDataUtil.saveCartResponse(it)
                        CartUtil.updateAllowReplaceMulti(context, it)
                        RxBus.publish(it)
                    }
                }
    }

    override fun checkAllShoppingListItems(isChecked: Boolean) {
        cartDataUtil.cartResponse.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
                    if (it != null) {
                        // Unlike checkAllCartItems, both states are applied, and the change is
                        // published before the server update is sent.
                        it.message.shoppingList.shoppingListItems.forEach {
                            it.bought = isChecked
                        }
                        cartDataUtil.saveCartResponse(it)
                        RxBus.publish(it)
                        CartUtil.updateBoughtMulti(context, it)
                    }
                }
    }

    override fun openSignInView(extraInfo: String?) {
        cartDataUtil.cartResponse.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
                    // The current cart is stored as the anonymous cart before the login screen
                    // starts.
                    cartDataUtil.anonymousCart = it
                    actionUtil.startLogin(extraInfo)
                }
    }

    override fun checkOrderInfo() {
        // Failures end in an empty handler, and responses other than 200 leave the shown order
        // info unchanged.
        subscription.add(apiUtil.processingOrderList.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({
                    if (it != null && it.status == 200) {
                        ordersDataUtil.orderListResponse = it
                        renderOrderListResponse(it)
                    }
                }, { }))
    }

    private fun renderCartResponse(cartResponse: CartResponse?) {
        // A null at any level or an empty item list renders the empty state.
        if (cartResponse?.message?.shoppingList?.shoppingListItems.isNullOrEmpty()) {
            view.renderEmptyList()
        } else {
            view.renderShoppingList(cartResponse)
        }
    }

    // Earliest delivery start first; orders without a start time go last
    private fun renderOrderListResponse(orderListResponse: FoodieOrderListResponse?) {
        // Only the first order after sorting is shown. Example: start times 5, null and 3 give the
        // order with 3. A missing or empty list passes null.
        view.renderOrderInfo(orderListResponse?.message?.orders
                ?.sortedWith(compareBy(nullsLast()) { it.deliveryStartTime })?.firstOrNull())
    }
}
