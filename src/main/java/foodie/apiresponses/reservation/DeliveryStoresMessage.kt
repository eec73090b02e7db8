/*
 * Wraps the JSON store_list array, typed nullable so the key may be missing or null.
 */
package foodie.apiresponses.reservation

import com.google.gson.annotations.SerializedName

data class DeliveryStoresMessage(

    @SerializedName("store_list")
    var deliveryStores: List<Store>?

)
