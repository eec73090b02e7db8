/*
 * Per-unit pricing parsed from JSON: an integer price, a decimal price_vat, an integer VAT
 * percentage and a decimal deposit price.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UnitPrice(
    @SerializedName("price")
    val price: Int,

    @SerializedName("price_vat")
    val priceVat: Double,

    @SerializedName("vat_percentage")
    val vatPercentage: Int,

    @SerializedName("deposit_price")
    val depositPrice: Double
) : Serializable
