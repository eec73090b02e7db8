/*
 * Wraps one StoreInfo under the JSON key store_info for Gson.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class StoreInfoMessage (
    @SerializedName("store_info")
    val store_info: StoreInfo
)
