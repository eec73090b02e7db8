/*
 * Gson fills these layout settings for a module from snake_case JSON keys. Every alignment,
 * stretch and height value is kept as raw text.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class Style(
    @SerializedName("video_height")
    val videoHeight: String,
    @SerializedName("text_alignment")
    val textAlignment: String,
    @SerializedName("image_alignment")
    val imageAlignment: String,
    @SerializedName("button_alignment")
    val buttonAlignment: String,
    @SerializedName("background_stretch")
    val backgroundStretch: String,
    @SerializedName("mobile_image_alignment")
    val mobileImageAlignment: String,
    @SerializedName("text_vertical_alignment")
    val textVerticalAlignment: String,
    @SerializedName("button_vertical_alignment")
    val buttonVerticalAlignment: String
)
