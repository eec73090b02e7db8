/*
 * Logs a Firebase Analytics view-item-list event tagged with a category's id and name, through a
 * default method that implementing classes inherit.
 */
package foodie.products

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

interface ProductsListFireBaseInterface {

    fun pushItemListEvent(categoryId: String, categoryName: String) {
        val firebaseAnalytics = Firebase.analytics
        val bundle = Bundle()
        // Both values go under the standard item-list id and name keys.
        bundle.putString(FirebaseAnalytics.Param.ITEM_LIST_ID, categoryId)
        bundle.putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, categoryName)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle)
    }
}
