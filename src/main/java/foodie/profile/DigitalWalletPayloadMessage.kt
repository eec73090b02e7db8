/*
 * Gson model of four digital wallet URL strings, each mapped from a snake_case JSON key.
 */
package foodie.profile

import com.google.gson.annotations.SerializedName

data class DigitalWalletPayloadMessage(
    @SerializedName("success_url") val successUrl: String,
    @SerializedName("cancel_url") val cancelUrl: String,
    @SerializedName("style_sheet_url") val styleSheetUrl: String,
    @SerializedName("failure_url") val failureUrl: String
)
