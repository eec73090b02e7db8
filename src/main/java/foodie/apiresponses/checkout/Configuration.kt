package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

/**
 * Where the payment page returns to after success, failure or cancel, and its style sheet.
 */
data class Configuration(
    @SerializedName("success_url")
    val successUrl: String,
    @SerializedName("failure_url")
    val failureUrl: String,
    @SerializedName("cancel_url")
    val cancelUrl: String,
    @SerializedName("style_sheet_url")
    val styleSheetUrl: String,
    @SerializedName("wallet_id")
    val walletId: String?
)
