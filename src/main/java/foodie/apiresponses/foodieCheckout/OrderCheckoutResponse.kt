/*
 * Gson reads a checkout reply into a status code and a nested OrderCheckoutResponseMessage.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class OrderCheckoutResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: OrderCheckoutResponseMessage
)
