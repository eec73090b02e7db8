/*
 * Gson envelope for delivery addresses with status, an AddressMessage payload, a result count and
 * trId; the defaults serve objects built directly in Kotlin.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class UserDeliveryAddressesResponse(
    @SerializedName("status") val status:Int =0,
    @SerializedName("message") val message: AddressMessage,
    @SerializedName("num_results") val numResults: Int = 0,
    @SerializedName("trId") val trId: String=""
)
