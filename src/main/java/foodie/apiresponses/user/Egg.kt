/*
 * Gson maps one JSON object onto this Egg value, taking each field from the key in its annotation.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializable permits Java serialization of instances.
 */
data class Egg(@SerializedName("name")
               val name: String,
               @SerializedName("kind")
               val kind: String,
               @SerializedName("image_url")
               val imageUrl: String,
               @SerializedName("description")
               val description: String,
               @SerializedName("value")
               val value: Int) : Serializable
