/*
 * Gson envelope of a delivery slot reservation reply: a status, the reservation message and a trId
 * string.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName

data class OrderReserveDeliverySlotResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: ReserveDeliverySlotMessage,
    @SerializedName("trId")
    val trId: String
)
