/*
 * Carries the checkout reply body: Delivery details, an error string, and a checkout URL typed as
 * nullable String.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class OrderCheckoutResponseMessage(
    @SerializedName("delivery")
    val delivery: Delivery,
    @SerializedName("checkout_url")
    val checkoutUrl: String?,
    @SerializedName("error")
    val error: String
)
