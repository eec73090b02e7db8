/*
 * Envelope for an order cancellation reply: a Message payload, a numeric status and a trId string.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName

data class FoodieOrderCancelResponse(
    @SerializedName("message")
    val message: Message,
    @SerializedName("status")
    val status: Int,
    @SerializedName("trId")
    val trId: String
)
