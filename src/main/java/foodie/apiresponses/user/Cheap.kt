/*
 * Repeats the Beef and Cereal field set and keys, so the same JSON shape is read into a separate
 * Serializable type.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Cheap(
    @SerializedName("name") val name: String,
    @SerializedName("kind") val kind: String,
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("description") val description: String,
    @SerializedName("value") val value: Int
) : Serializable
