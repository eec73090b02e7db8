/*
 * Gson model of a packaging option that pairs a SKU with a PackagingOptionPrice object rather than
 * a plain number.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PackagingOption(
        @SerializedName("price")
        val price: PackagingOptionPrice,
        @SerializedName("sku")
        val sku: String) : Serializable
