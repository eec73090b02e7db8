/*
 * Gson fills each property from the JSON key named in its annotation, such as image_url into
 * imageUrl, and Serializable allows Java object serialization of whole instances.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Vegetarian(
    @SerializedName("name")
    val name: String,
    @SerializedName("kind")
    val kind: String,
    @SerializedName("image_url")
    val imageUrl: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("value")
    val value: Int
): Serializable
