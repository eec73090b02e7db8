/*
 * Gson envelope of an order edit reply: a numeric status plus the edit result.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName

data class OrderEditResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: OrderEditResponseMessage
)
