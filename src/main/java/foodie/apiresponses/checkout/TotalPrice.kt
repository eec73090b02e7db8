/*
 * Holds a total in one currency, with a price and a price_vat figure.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Being Serializable lets Java object streams carry it whole.
 */
data class TotalPrice(
    @SerializedName("currency")
    val currency: String,

    @SerializedName("price")
    val price: Double,

    @SerializedName("price_vat")
    val priceVat: Double,
) : Serializable
