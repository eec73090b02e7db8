/*
 * Holds the Gson-parsed reply to a discount code check, with a numeric status and a message
 * object.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class CheckDiscountCodeResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: CheckDiscountCodeMessage
)
