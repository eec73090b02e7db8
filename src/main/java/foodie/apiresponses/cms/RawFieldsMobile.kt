/*
 * Holds the mobile layout as an ordered list of blocks.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class RawFieldsMobile(
    @SerializedName("blocks")
    val blocks: List<RawFieldsMobileBlock>
)
