/*
 * Gson reads a payment's backend, type, subtype and Fee; checkoutUrl and sessionId are nullable,
 * so a response may leave them out.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Payment(

    @SerializedName("backend")
    val backend: String,

    @SerializedName("type")
    val type: String,

    @SerializedName("subtype")
    val subtype: String,

    @SerializedName("checkout_url")
    val checkoutUrl: String?,

    @SerializedName("session_id")
    val sessionId: String?,

    @SerializedName("fee")
    val fee: Fee

) : Serializable
