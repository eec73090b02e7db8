/*
 * Fee payload read by Gson: whether a cod fee applies, its Double amount, and an error string.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class StorePaymentMethodFeesMessage (
    @SerializedName("has_cod_fee")
    val hasCodFee: Boolean,
    @SerializedName("cod_fee")
    val codFee: Double,
    @SerializedName("error")
    val error: String
)
