/*
 * Gson model of a packaging fee that cannot change after parsing: a type string, a Double price
 * and a SKU.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PackagingFee(
        @SerializedName("type")
        val type: String,
        @SerializedName("price")
        val price: Double,
        @SerializedName("sku")
        val sku: String) : Serializable
