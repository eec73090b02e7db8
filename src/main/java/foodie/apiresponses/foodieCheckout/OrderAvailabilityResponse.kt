/*
 * Holds an order-availability reply as Gson reads it: a status code, trId and a nested
 * AvailabilityMessage.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class OrderAvailabilityResponse(
    @SerializedName("message")
    val message: AvailabilityMessage,
    @SerializedName("status")
    val status: Int,
    @SerializedName("trId")
    val trId: String

)
