/*
 * Describes one named item with its kind, image URL, description and integer value, read from JSON
 * by Gson and Java-serializable.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Beef(
    @SerializedName("name") val name: String,
    @SerializedName("kind") val kind: String,
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("description") val description: String,
    @SerializedName("value") val value: Int
) : Serializable
