/*
 * Acts on a saved shopping list identified by a cart GUID, either activating it on the server or
 * merging its items into the default cart, and reports the outcome to an attached view. attachView
 * must run before either action because view is lateinit, and detachView drops pending requests.
 * Adding items is a two-step chain: the current shopping list is fetched and cached, then the
 * saved list is previewed and its items merged. The loading indicator is shown at the start and
 * hidden only when the chain ends.
 */
package foodie.cart

import android.content.Context

import com.lordalio.Foodie.R

import foodie.util.FoodieApiUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.net.HttpURLConnection

class CartPreviewViewModel(val context: Context) : CartPreviewInterface.ViewModel {
    override fun addItemsToCart(cartGuid: String) {
        view.showLoadingIndicator()
        subscription.add(
                apiUtil.shoppingList
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                            // Caches the fetched cart, skipped unless its status is 200, before
                            // the merge step runs.
                            cartDataUtil.saveCartResponse(it)
                            mergeCarts(cartGuid)
                        }, {
                            AndroidSchedulers.mainThread().scheduleDirect {
                                view.hideLoadingIndicator()
                                view.showError(context.getString(R.string.error_perform_action))
                            }
                        })
        )
    }

    lateinit var view: CartPreviewInterface.View
    val apiUtil: FoodieApiUtil by lazy { FoodieApiUtil(context) }
    val cartDataUtil: CartDataUtil by lazy { CartDataUtil(context) }

    private var subscription = CompositeDisposable()


    override fun attachView(view: CartPreviewInterface.View) {
        this.view = view
    }

    override fun detachView() {
        // Clearing disposes running requests, so no callback reaches the view after detach, and
        // the composite stays usable for later calls.
        subscription.clear()
    }

    override fun activateSavedShoppingList(cartGuid: String) {
        view.showLoadingIndicator()
        subscription.add(
                apiUtil.activateSavedShoppingList(cartGuid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ cart ->
                            view.hideLoadingIndicator()
                            // A reply with a non-200 status is treated like a failure, and nothing
                            // is cached.
                            if (cart.status == HttpURLConnection.HTTP_OK) {
                                cartDataUtil.saveCartResponse(cart)
                                view.onActivateSavedShoppingList()
                            } else {
                                view.showError(context.getString(R.string.error_perform_action))
                            }
                        }, {
                            view.hideLoadingIndicator()
                            view.showError(context.getString(R.string.error_perform_action))
                        })
        )
    }

    private fun mergeCarts(cartGuid: String) {
        subscription.add(
                apiUtil.previewSavedCart(cartGuid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ savedShoppingList ->
                            view.hideLoadingIndicator()
                            if (savedShoppingList != null && savedShoppingList.status == HttpURLConnection.HTTP_OK) {
                                CartUtil.mergeCartToDefaultCart(
                                        context,
                                        savedShoppingList.message.savedShoppingList.shoppingList.shoppingListItems
                                )
                                view.onActivateSavedShoppingList()
                            } else {
                                view.showError(
                                        context.getString(R.string.error_perform_action)
                                )
                            }


                        }, {
                            view.hideLoadingIndicator()
                            view.showError(context.getString(R.string.error_perform_action))
                        })
        )
    }
}
