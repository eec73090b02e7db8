/*
 * Outer fee response: an Int status plus the StorePaymentMethodFeesMessage body, both filled by
 * Gson.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class StorePaymentMethodFeesResponse (
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: StorePaymentMethodFeesMessage
)
