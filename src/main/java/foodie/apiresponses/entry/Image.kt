/*
 * Holds one image record read from JSON, with each property bound to the key in its SerializedName
 * annotation.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Image (
        @SerializedName("id")
        val id: Int,
        @SerializedName("url")
        val url: String,
        @SerializedName("type")
        val type: String,
        @SerializedName("ean")
        val ean: String,
        @SerializedName("guid")
        val guid: String) : Serializable
