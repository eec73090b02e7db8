/*
 * Cancellation payload: the Order plus separate flags for order and payment cancellation.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName

data class Message(
    @SerializedName("cancelled")
    val cancelled: Boolean,
    @SerializedName("order")
    val order: Order,
    @SerializedName("payment_cancelled")
    val paymentCancelled: Boolean
)
