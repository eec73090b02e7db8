/*
 * Drives a smart cart product list: it fetches the smart cart, picks one product list by type, and
 * tells the view whether to show a loader, an error, an empty state or products. The request runs
 * on the IO scheduler and its result is delivered on the Android main thread. Subclasses turn
 * entries into items with quantities and handle add, remove and details. attachView must come
 * before loadSmartCart, and detachView cancels any request still running.
 */
package foodie.smartcart.productslist.viewmodel

import foodie.apiresponses.entry.Entry
import foodie.smartcart.logger.SmartCartLogger
import foodie.smartcart.logger.SmartCartSection
import foodie.smartcart.productslist.SmartCartProductsListInterface
import foodie.smartcart.productslist.SmartCartType
import foodie.smartcart.service.SmartCartService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import foodie.apiresponses.user.SmartCart

abstract class SmartCartProductsListBaseViewModel<T>(private val smartCartService: SmartCartService, protected val type: SmartCartType,
                                                     private val smartCartLogger: SmartCartLogger) : SmartCartProductsListInterface.ViewModel {

    /**
     * Lateinit, so calling loadSmartCart before attachView throws when the view is first used.
     */
    protected lateinit var view: SmartCartProductsListInterface.View

    protected val subscription = CompositeDisposable()

    override fun attachView(view: SmartCartProductsListInterface.View) {
        this.view = view
    }

    override fun detachView() {
        // clear disposes the running requests but keeps the container usable, so loadSmartCart can
        // be called again after reattaching.
        subscription.clear()
    }

    override fun add(smartCartItem: SmartCartItem) {
        // Turns the type into a section by ordinal, so both enums must list their constants in the
        // same order; the second type maps to the second section.
        smartCartLogger.logAddToCartEvent(SmartCartSection.values()[type.ordinal], smartCartItem.entry)
    }

    override fun loadSmartCart() {
        // Hides any earlier empty state and shows the loader before the request starts.
        view.showEmptyView(false)
        view.showLoader(true)
        subscription.add(smartCartService.getSmartCart()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.showLoader(false)
                    // A null smart cart is shown as an error, the same as a failed request.
                    if (it == null) {
                        view.showError()
                    } else {
                        val entries = resolveEntries(it)
                        // An empty list shows the empty view, and the subclass mapping is skipped.
                        if (entries.isEmpty()) {
                            view.showEmptyView(true)
                        } else {
                            view.showProducts(mapEntriesToSmartCartItems(entries))
                        }
                    }
                }, {
                    view.showLoader(false)
                    view.showError()
                }))
    }

    /**
     * Chooses which part of the smart cart feeds the list; the when covers each of the three
     * types.
     */
    private fun resolveEntries(smartCart: SmartCart): List<Entry> = when (this.type) {
        SmartCartType.FREQUENTLY_PURCHASED -> smartCart.cart.products
        SmartCartType.RECOMMENDATIONS -> {
            // fall back to generic products when there is nothing to try
            val entries = smartCart.`try`.products
            if (entries.isEmpty())
                smartCart.generic.products
            else
                entries
        }
        SmartCartType.YOU_MAY_NEED -> smartCart.youMayNeed.products
    }

    /**
     * Gives each entry its current quantity, with 0.0 when it has none.
     */
    protected abstract fun mapEntriesToSmartCartItems(entries: List<Entry>): List<SmartCartItem>
}
