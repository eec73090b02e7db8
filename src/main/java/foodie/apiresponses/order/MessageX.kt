/*
 * Serializable message tied to an order by order_id, holding its text, a numeric sender and
 * created_at.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class MessageX(
    @SerializedName("created_at")
    val createdAt: String,
    val message: String,
    @SerializedName("order_id")
    val orderId: Int,
    val sender: Int
) : Serializable
