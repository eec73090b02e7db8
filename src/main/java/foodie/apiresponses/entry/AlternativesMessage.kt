package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

/**
 * Message object for api call to get seachAlternatives.
 * @param [entryList] The list Barcode Entry.
 * @see [Entry].
 */
data class AlternativesMessage(
    @SerializedName("entry_list")
    val entryList: List<Entry>,
)
