/*
 * One mobile block: its title, its layout settings and its modules, kept in JSON order.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class RawFieldsMobileBlock(
    @SerializedName("title")
    val title: String,
    @SerializedName("layout")
    val layout: RawFieldsMobileLayout,
    @SerializedName("modules")
    val modules: List<RawFieldsMobileModule>
)
