/*
 * Gson-mapped discount-code check result holding the code, its Offer and an error string declared
 * non-null.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class CheckDiscountCodeMessage(
    @SerializedName("discount_code")
    val discountCode: String,
    @SerializedName("offer")
    val offer: Offer,
    @SerializedName("error")
    val error: String
)
