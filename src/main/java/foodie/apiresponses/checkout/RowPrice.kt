/*
 * Gson model of one row's pricing, mapped from snake_case JSON keys, and Serializable so it can
 * pass through Java serialization.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * price is an Int, while priceVat and depositPrice are Doubles.
 */
data class RowPrice(

    @SerializedName("price") val price: Int,
    @SerializedName("price_vat") val priceVat: Double,
    @SerializedName("vat_percentage") val vatPercentage: Int,
    @SerializedName("deposit_price") val depositPrice: Double

): Serializable
