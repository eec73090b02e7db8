/*
 * Wraps the JSON array entry_list, which Gson reads into products.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

data class EntryListResponseMessage(
        @SerializedName("entry_list")
        val products: List<Entry>
)
