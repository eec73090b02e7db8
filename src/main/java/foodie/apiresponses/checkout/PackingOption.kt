/*
 * Uses the same keys as PackagingOptionPrice, but sku is read as an Int and price as a nested
 * Price object.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

import foodie.apiresponses.search.Price

import java.io.Serializable

data class PackingOption(

    @SerializedName("sku")
    val sku: Int,

    @SerializedName("type")
    val type: String,

    @SerializedName("price")
    val price: Price

) : Serializable
