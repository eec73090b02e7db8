/*
 * Logs a Firebase Analytics purchase event from a checkout state as a default interface method, so
 * implementers inherit it. First one item bundle is built per available product. These are then
 * attached to an event bundle with store name, a fixed EUR currency, shipping, transaction id and
 * order value.
 */
package foodie.checkout

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

interface PurchaseGTMInterface {
    fun pushPurchaseEvent(context: Context, state: FoodieCheckoutState) {
        val analytics = Firebase.analytics
        // Each item holds EAN, name and, if present, the first category's name; a null product
        // list becomes an empty array.
        val items = state.availableProducts?.mapIndexed { index, availableProduct ->
            Bundle().apply {
                putString(FirebaseAnalytics.Param.ITEM_ID, availableProduct.entry.ean)
                putString(FirebaseAnalytics.Param.ITEM_NAME, availableProduct.entry.name)
                availableProduct.entry.categories?.firstOrNull()?.let { putString(FirebaseAnalytics.Param.ITEM_CATEGORY, it.name) }
            }
        }?.toTypedArray() ?: emptyArray<Bundle>()

        val bundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.AFFILIATION, state.storeInfo?.name)
            putString(FirebaseAnalytics.Param.CURRENCY, "EUR")
            // Shipping is delivery plus collection price; both shipping and value are left out
            // when price is null.
            state.price?.let { delivery -> putDouble(FirebaseAnalytics.Param.SHIPPING, (delivery.deliveryPrice + delivery.collectionPrice)) }
            // With a null delivery, toString on the nullable id yields the text "null".
            putString(FirebaseAnalytics.Param.TRANSACTION_ID, state.delivery?.id.toString())
            state.price?.let { price -> putDouble(FirebaseAnalytics.Param.VALUE, price.orderPrice) }
            putParcelableArray(FirebaseAnalytics.Param.ITEMS, items)
        }

        analytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle)
    }
}
