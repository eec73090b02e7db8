/*
 * Sends a Firebase Analytics event with the cart's contents. The two public entry points each pass
 * a fixed event name to getShoppingList. getShoppingList subscribes to the cart response on an IO
 * thread and observes it on the main thread. Only when the response has a message with a non-empty
 * item list does it call pushEvent. pushEvent builds one bundle per item, wraps them with total
 * price and currency, and logs the event. Each call assigns a fresh CompositeDisposable to the
 * implementer's compositeSubscription.
 */
package foodie.shoppinglist

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import foodie.apiresponses.cart.ShoppingList
import foodie.cart.CartDataUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

interface CartFireBaseInterface {

    fun pushCheckoutEvent(context: Context) {
        getShoppingList(context, "begin_checkout")
    }

    fun pushViewCartEvent(context: Context) {
        getShoppingList(context, "view_cart")
    }

    /**
     * The implementing class supplies the storage for this property, and getShoppingList replaces
     * its value on every call.
     */
    var compositeSubscription: CompositeDisposable

    fun getShoppingList(context: Context, eventString: String) {
        compositeSubscription = CompositeDisposable()

        val cartDataUtil by lazy { CartDataUtil(context = context) }

        compositeSubscription.add(cartDataUtil.cartResponse
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->

                    if (response.message != null) {
                        // The non-empty check is what lets pushEvent read the currency from index
                        // 0.
                        if (response.message.shoppingList.shoppingListItems != null && !response.message.shoppingList.shoppingListItems.isEmpty()) {
                            pushEvent(response.message.shoppingList, eventString)
                        }
                    }
                }, { error -> error.printStackTrace() }))
    }

    private fun pushEvent(shoppingList: ShoppingList, eventString: String) {
        Firebase.analytics.apply {

            val shoppingListItems = shoppingList.shoppingListItems

            // The array has one slot per item, and the loop below fills every slot by index.
            val parcelableBundle = Array<Parcelable?>(shoppingListItems.size) { null }

            for ((index, item) in shoppingListItems.withIndex()) {
                val bundle = Bundle()
                bundle.apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, item.entry.ean)
                    putString(FirebaseAnalytics.Param.ITEM_NAME, item.entry.name)
                    // A category is added only when the entry has a non-null, non-empty category
                    // list, and only the first category is used.
                    item.entry.categories?.firstOrNull()?.let {
                        putString(FirebaseAnalytics.Param.ITEM_CATEGORY, it.name)
                    }
                }

                parcelableBundle[index] = bundle
            }

            val valueBundle = Bundle().apply {
                putDouble(FirebaseAnalytics.Param.VALUE, shoppingList.totalPrice)
                // The currency for the whole event comes from the first item alone, which relies
                // on the non-empty check made in getShoppingList.
                putString(FirebaseAnalytics.Param.CURRENCY, shoppingListItems[0].entry.currency)
                putParcelableArray(FirebaseAnalytics.Param.ITEMS, parcelableBundle)
            }

            logEvent(eventString, valueBundle)
        }


    }
}
