/*
 * Holds the blocks read from the JSON "blocks" array, in array order.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class Mobile(
    @SerializedName("blocks") val blocks: List<MobileBlock>
)
