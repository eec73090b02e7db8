/*
 * Gson model of a placed-order response, where the JSON "data" object maps to order, alongside a
 * checkout URL and session id.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class OrderResponse(
        @SerializedName("data")
        val order: Order,
        @SerializedName("checkout_url")
        val checkoutUrl: String,
        @SerializedName("session_id")
        val sessionId: String) : Serializable
