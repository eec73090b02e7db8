/*
 * Holds only a Sys block, and Sys nests a Space in turn.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class Space(
    @SerializedName("sys")
    val sys: Sys
)
