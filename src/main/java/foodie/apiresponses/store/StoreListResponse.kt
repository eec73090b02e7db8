/*
 * Holds the top-level reply for a store list request, including status and paging counts.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

/**
 * The page field gives the current page, and numPages gives the total count.
 */
data class StoreListResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: StoreMessage,
    @SerializedName("new_crc") val newCrc: String,
    @SerializedName("num_results") val numResults: Int,
    @SerializedName("num_pages") val numPages: Int,
    @SerializedName("page") val page: Int,
    @SerializedName("trId") val trId: String
)
