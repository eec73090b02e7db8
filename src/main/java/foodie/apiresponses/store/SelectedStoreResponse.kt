/*
 * Top-level shape of the selected-store reply: a status code, the nested store message and tdId.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class SelectedStoreResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: SelectedStoreMessage,
    @SerializedName("tdId") val tdId: String
)
