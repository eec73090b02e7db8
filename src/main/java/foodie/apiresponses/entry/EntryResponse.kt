/*
 * Single-entry reply holding status, the message that wraps one Entry, num_results and trId, each
 * mapped by Gson from its JSON key.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

data class EntryResponse(
        @SerializedName("status")
        val status: Int,
        @SerializedName("message")
        val message: EntryResponseMessage,
        @SerializedName("num_results")
        val numResults: Int,
        @SerializedName("trId") val trId: String
)
