/*
 * Wraps the web CMS payload's blocks array, which Gson reads into a list in order.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class RawFieldsWeb(
        @SerializedName("blocks")
        val blocks: List<RawFieldsWebBlock>
)
