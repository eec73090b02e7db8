/*
 * Top-level wallet reply that pairs a numeric status and trId with a message holding only the
 * wallet id.
 */
package foodie.apiresponses.wallet

import com.google.gson.annotations.SerializedName

data class DigitalWalletResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: DigitalWalletMessage,
    @SerializedName("trId")
    val trId: String
)
