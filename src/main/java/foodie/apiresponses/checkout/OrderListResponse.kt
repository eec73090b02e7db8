/*
 * Wraps a list of orders: the JSON data array becomes orders, next to its meta object.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class OrderListResponse(
    @SerializedName("data") val orders: List<Order>,
    @SerializedName("meta") val meta: Meta
) : Serializable
