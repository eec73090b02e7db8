/*
 * Holds the external_data object of a wallet edit message, with both values kept as strings.
 */
package foodie.apiresponses.wallet

import com.google.gson.annotations.SerializedName

data class ExternalData(
    @SerializedName("project_code")
    val projectCode: String,
    @SerializedName("hpp_version")
    val hppVersion: String
)
