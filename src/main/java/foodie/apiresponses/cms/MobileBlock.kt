/*
 * Models one content block with a heading, a button, a layout and a list of modules.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

/**
 * buttonUrl is read from the JSON key "button_link", not from its own name.
 */
data class MobileBlock(
    @SerializedName("title") val title: String,
    @SerializedName("button_link") val buttonUrl: String,
    @SerializedName("button_text") val buttonText: String,
    @SerializedName("layout") val layout: MobileLayout,
    @SerializedName("modules") val modules: List<MobileModule>
)
