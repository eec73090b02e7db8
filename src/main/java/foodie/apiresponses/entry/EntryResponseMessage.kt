/*
 * Wraps the single JSON object under the key entry as an Entry.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

data class EntryResponseMessage(
        @SerializedName("entry")
        val entry: Entry
)
