/*
 * Has the same five fields and JSON keys as Beef: name, kind, image URL, description and integer
 * value, and is Java-serializable.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Cereal(
    @SerializedName("name") val name: String,
    @SerializedName("kind") val kind: String,
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("description") val description: String,
    @SerializedName("value") val value: Int
) : Serializable
