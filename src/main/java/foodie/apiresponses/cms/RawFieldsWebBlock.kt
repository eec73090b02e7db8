/*
 * Models one web block: its title, the layout object, and the modules Gson reads from the modules
 * array.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class RawFieldsWebBlock(
        @SerializedName("title")
        val title: String,
        @SerializedName("layout")
        val layout: RawFieldsWebLayout,
        @SerializedName("modules")
        val modules: List<RawFieldsWebModule>
)
