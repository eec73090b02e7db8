/*
 * Gson maps the JSON keys type, price and sku onto this serializable record, with price read as a
 * plain Double.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PackagingOptionPrice(

    @SerializedName("type")
    val type: String,

    @SerializedName("price")
    val price: Double,

    @SerializedName("sku")
    val sku: String

) : Serializable
