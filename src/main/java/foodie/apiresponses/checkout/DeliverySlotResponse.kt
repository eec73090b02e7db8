package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

/**
 * Response data class for delivery endpoint.
 * @param status status of the response
 * @param message data associated to response
 * @param numResults number of results
 * @param trId transaction identifier
 */
data class DeliverySlotResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: Message,
    @SerializedName("num_results")
    val numResults: Int,
    @SerializedName("trId")
    val trId: String)
