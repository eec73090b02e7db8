/*
 * Maps a list response holding Sys metadata, three integer counters and a list of Item entries.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class PageLayouts(
    @SerializedName("sys")
    val sys: Sys,
    @SerializedName("total")
    val total: Int,
    @SerializedName("skip")
    val skip: Int,
    @SerializedName("limit")
    val limit: Int,
    @SerializedName("items")
    val items: List<Item>
)
