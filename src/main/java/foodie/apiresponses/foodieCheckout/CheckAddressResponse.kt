/*
 * Gson-mapped envelope pairing a numeric status with the CheckAddressMessage payload; both fields
 * are mutable.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class CheckAddressResponse(
    @SerializedName("status")
    var status: Int,
    @SerializedName("message")
    var message: CheckAddressMessage
)
