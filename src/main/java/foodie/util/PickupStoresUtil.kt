/*
 * Caches a collection-stores response as a JSON string in shared preferences through
 * SharedPrefsUtil, using Gson to serialize on set and parse on get.
 */
package foodie.util

import android.content.Context
import com.google.gson.Gson
import foodie.apiresponses.foodieCheckout.CollectionStoresResponse

class PickupStoresUtil (context: Context) {

    val sharedPrefsUtil: SharedPrefsUtil by lazy {
        SharedPrefsUtil(context)
    }

    val gson: Gson by lazy {
        Gson()
    }

    // get cached pickup store list
    var pickupStoresResponse: CollectionStoresResponse? get() {
        val pickupStoreResponseStr = sharedPrefsUtil.getPickupStoresResponse()
        if (pickupStoreResponseStr != null) {
            // The stored JSON is parsed again on every read; no parsed copy is kept in memory.
            return gson.fromJson(pickupStoreResponseStr, CollectionStoresResponse::class.java)
        } else {
            return null
        }
    }

    // set pickup store list to cache
    set(pickupStoresList) {
        val pickupStoresListString = gson.toJson(pickupStoresList)

        // Only a non-null response with status 200 is written. A null or failed response leaves
        // the earlier cached value in place, so this setter cannot clear the cache.
        if (pickupStoresList != null &&  pickupStoresListString != null && pickupStoresList.status == 200) {
            sharedPrefsUtil.setPickupStoresResponse(pickupStoresListString)
        }
    }

}
