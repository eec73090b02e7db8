/*
 * Top-level Gson model of the reply to a delivery-slot selection, carrying the numeric status, the
 * trId string and the delivery message.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class SelectDeliverySlotResponse(
    @SerializedName("message")
    var message: SelectDeliverySlotMessage,
    @SerializedName("status")
    var status: Int,
    @SerializedName("trId")
    var trId: String
)
