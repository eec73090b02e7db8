/*
 * Gson-mapped price data: plain price, price with VAT, a currency string and the VAT percentage as
 * a whole number.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RowPrice(
    @SerializedName("price")
    val price: Double,
    @SerializedName("price_vat")
    val priceVat: Double,
    @SerializedName("currency")
    val currency: String,
    @SerializedName("vat_percentage")
    val vatPercentage: Int
) : Serializable
