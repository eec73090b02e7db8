/*
 * Each block pairs a title and a RawFieldsTabletLayout with the list of modules it contains.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class RawFieldsTabletBlock(
        @SerializedName("title") val title: String,
        @SerializedName("layout") val layout: RawFieldsTabletLayout,
        @SerializedName("modules") val modules: List<RawFieldsTabletModule>
)
