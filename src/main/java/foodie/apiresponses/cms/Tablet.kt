/*
 * Gson model of the payload's root: the ordered content blocks.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class Tablet(

    @SerializedName("blocks")
    val blocks: List<TabletBlock>
)
