/*
 * Holds the brands array inside the message object of a brand list reply.
 */
package foodie.apiresponses.brand

import com.google.gson.annotations.SerializedName

data class BrandListmessage (
    @SerializedName("brands")
    val brands: List<BrandItem>
)
