/*
 * Reads only wallet_id from a wallet reply's message object, and Gson skips any other keys.
 */
package foodie.apiresponses.wallet

import com.google.gson.annotations.SerializedName

data class DigitalWalletMessage(
    @SerializedName("wallet_id")
    val walletId: String
)
