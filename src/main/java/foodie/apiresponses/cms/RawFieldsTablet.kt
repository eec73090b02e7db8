/*
 * Gson maps the JSON key blocks to a list of RawFieldsTabletBlock entries.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class RawFieldsTablet(
        @SerializedName("blocks") val blocks: List<RawFieldsTabletBlock>
)
