/*
 * Gson model of one product's order issue: its EAN plus age-limit, frozen and availability flags.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName

data class ErrorMessage(
    @SerializedName("ean") val ean: Long,
    @SerializedName("age_limited") val ageLimited: Boolean,
    @SerializedName("frozen_product") val frozenProduct: Boolean,
    @SerializedName("available") val available: Boolean
)
