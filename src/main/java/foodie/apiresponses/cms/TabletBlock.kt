/*
 * Gson model of one titled block, pairing its layout with its modules.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class TabletBlock(

    @SerializedName("title")
    val title: String,

    @SerializedName("layout")
    val layout: TabletLayout,

    @SerializedName("modules")
    val modules: List<TabletModule>
)
