/*
 * Gson-mapped envelope of a paged suggestion reply: status, wrapped entries, result and page
 * counts, current page and a trId string.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

data class SuggestionResponse(
        @SerializedName("status") val status: Int,
        @SerializedName("message") val message: SuggestionMessage,
        @SerializedName("num_results") val numResults: Int,
        @SerializedName("num_pages") val numPages: Int,
        @SerializedName("page") val page: Int,
        @SerializedName("trId") val trId: String
)
