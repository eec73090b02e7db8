/*
 * Maps one banner object from JSON: its id, type string, image URL and a nested file object.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class Banner(
    @SerializedName("id")
    val id: String,

    @SerializedName("file")
    val file: File,

    @SerializedName("type")
    val type: String,

    @SerializedName("image_url")
    val imageUrl: String
)
