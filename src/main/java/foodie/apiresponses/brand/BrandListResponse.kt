/*
 * Top-level Gson model of the brand list reply: a status code plus the message that wraps the
 * brands.
 */
package foodie.apiresponses.brand

import com.google.gson.annotations.SerializedName

data class BrandListResponse (
    @SerializedName("message")
    val message: BrandListmessage,
    @SerializedName("status")
    val status: Int
)
