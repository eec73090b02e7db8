/*
 * Carries the message object of a wallet edit reply, and error is typed Any, so Gson fills it with
 * whatever JSON shape arrives.
 */
package foodie.apiresponses.wallet

import com.google.gson.annotations.SerializedName

data class DigitalWalletEditMessage(
    @SerializedName("message")
    val message: String,
    @SerializedName("error")
    val error: Any,
    @SerializedName("id")
    val id: String,
    @SerializedName("wallet_url")
    val walletUrl: String,
    @SerializedName("external_data")
    val externalData: ExternalData
)
