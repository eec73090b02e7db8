/*
 * Status-plus-message reply whose body is a shareMessage, not the cart Message type.
 */
package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MessageResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: shareMessage
) : Serializable
