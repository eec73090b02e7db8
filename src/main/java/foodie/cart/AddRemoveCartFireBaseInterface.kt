/*
 * Default interface methods log add-to-cart and remove-from-cart analytics events for a cart
 * entry. Both public calls build the same payload through one private helper and differ only in
 * the event name they pass.
 */
package foodie.cart

import android.os.Bundle
import android.os.Parcelable

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import foodie.apiresponses.entry.Entry

interface AddRemoveCartFireBaseInterface {
    fun pushAddToCartEvent(entry: Entry) {
        pushCartEvent(entry, FirebaseAnalytics.Event.ADD_TO_CART)
    }

    fun pushRemoveFromCartEvent(entry: Entry) {
        pushCartEvent(entry, FirebaseAnalytics.Event.REMOVE_FROM_CART)
    }

    private fun pushCartEvent(entry: Entry, eventString: String) {
        val firebaseItemBundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, entry.ean)
            putString(FirebaseAnalytics.Param.ITEM_NAME, entry.name)

            // Only the first category is reported. When categories is null or empty, the item
            // bundle carries no category.
            entry.categories?.firstOrNull()?.let {
                putString(FirebaseAnalytics.Param.ITEM_CATEGORY, it.name)
            }
        }

        val params = Bundle().apply {
            putDouble(FirebaseAnalytics.Param.VALUE, entry.price)
            putString(FirebaseAnalytics.Param.CURRENCY, "EUR")
            // The single item bundle goes in a one-element array, since the items parameter takes
            // an array of bundles.
            putParcelableArray(FirebaseAnalytics.Param.ITEMS, arrayOf<Parcelable>(firebaseItemBundle))
        }

        Firebase.analytics.logEvent(eventString, params)
    }
}
