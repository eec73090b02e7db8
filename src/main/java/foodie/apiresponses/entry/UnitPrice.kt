/*
 * Gson-mapped price holding a net amount, its VAT-inclusive amount, the currency and a
 * whole-number VAT percentage.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UnitPrice(
    @SerializedName("price")
    val price: Double,
    @SerializedName("price_vat")
    val priceVat: Double,
    @SerializedName("currency")
    val currency: String,
    @SerializedName("vat_percentage")
    val vatPercentage: Int
): Serializable
