/*
 * Top-level wallet edit reply that holds a numeric status, a trId string and the nested message
 * object decoded as DigitalWalletEditMessage.
 */
package foodie.apiresponses.wallet

import com.google.gson.annotations.SerializedName

data class DigitalWalletEditResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: DigitalWalletEditMessage,
    @SerializedName("trId")
    val trId: String
)
