/*
 * Gson fills this Fish record from a JSON object; the image_url key maps to the camel-case
 * imageUrl property.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializable lets instances pass through Java serialization.
 */
data class Fish(@SerializedName("name")
                val name: String,
                @SerializedName("kind")
                val kind: String,
                @SerializedName("image_url")
                val imageUrl: String,
                @SerializedName("description")
                val description: String,
                @SerializedName("value")
                val value: Int) : Serializable
