/*
 * Pairs a numeric status with a DeliveryStoresMessage nested under the JSON message key.
 */
package foodie.apiresponses.reservation

import com.google.gson.annotations.SerializedName

data class DeliveryStoresResponse (

    @SerializedName("status")
    var status: Int,

    @SerializedName("message")
    var message: DeliveryStoresMessage

)
