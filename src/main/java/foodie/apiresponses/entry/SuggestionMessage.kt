/*
 * Wraps the suggested entries, which Gson reads from the JSON key entry_list.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

data class SuggestionMessage(
        @SerializedName("entry_list") val products: List<Entry>
)
