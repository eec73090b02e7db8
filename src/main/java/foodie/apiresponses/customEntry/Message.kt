package foodie.apiresponses.customEntry

import com.google.gson.annotations.SerializedName
import foodie.apiresponses.entry.Entry

/**
 * Message object for api call to edit the BarcodeEntry.
 * @param [page] The page.
 * @param [num_results] The count of results.
 * @param [tot_results] The total count of results.
 * @param [num_pages] The number of pages.
 * @param [entries] List of entries received in this response body.
 * @see [Entry].
 */
data class Message(
    @SerializedName("page")
    val page: Int,
    @SerializedName("num_results")
    val num_results: Int,
    @SerializedName("tot_results")
    val tot_results: Int,
    @SerializedName("num_pages")
    val num_pages: Int,
    @SerializedName("entries")
    val entries: List<Entry>,
)
