/*
 * Gson model of a service price in one currency, with min and max bounds and separate price and
 * price_vat amounts, all Doubles.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * min stays fixed after parsing, while max, price and priceVat are var and can be changed.
 */
data class OrderServicePrice(
        @SerializedName("currency")
        val currency: String,
        @SerializedName("min")
        val min: Double,
        @SerializedName("max")
        var max: Double,
        @SerializedName("price")
        var price: Double,
        @SerializedName("price_vat")
        var priceVat: Double) : Serializable
