/*
 * Minimal reply with only a numeric status and trId, no message body.
 */
package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName

data class CartStatusResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("trId")
    val trId: String
)
