/*
 * Logs a Firebase Analytics view-item event for a product entry through a default interface
 * method, so implementers get it without writing code. An item bundle carries the entry's ean as
 * id, its name and, when present, its first category name.
 */
package foodie.productdetails

import android.os.Bundle
import android.os.Parcelable

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import foodie.apiresponses.entry.Entry

interface ProductDetailFireBaseInterface {
    fun pushItemViewEvent(entry: Entry) {
        val item = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, entry.ean)
            putString(FirebaseAnalytics.Param.ITEM_NAME, entry.name)
            val categories = entry.categories
            // The category is only reported when the entry has at least one
            if (categories != null && categories.isNotEmpty()) {
                putString(FirebaseAnalytics.Param.ITEM_CATEGORY, categories[0].name)
            }
        }
        // The event bundle holds the price, a fixed euro currency and the item bundle wrapped as a
        // one-element Parcelable array, which is how the ITEMS parameter takes its items.
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, Bundle().apply {
            putDouble(FirebaseAnalytics.Param.VALUE, entry.price)
            putString(FirebaseAnalytics.Param.CURRENCY, "EUR")
            putParcelableArray(FirebaseAnalytics.Param.ITEMS, arrayOf<Parcelable>(item))
        })
    }
}
