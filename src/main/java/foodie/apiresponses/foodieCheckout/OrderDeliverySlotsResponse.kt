/*
 * Gson maps a delivery-slots reply here: the DeliverySlotsMessage body, the num_results count, a
 * status code and the trId string.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class OrderDeliverySlotsResponse(
    @SerializedName("message")
    val message: DeliverySlotsMessage,
    @SerializedName("num_results")
    val numResults: Int,
    @SerializedName("status")
    val status: Int,
    @SerializedName("trId")
    val trId: String
)
