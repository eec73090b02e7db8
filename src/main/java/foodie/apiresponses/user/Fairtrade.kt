/*
 * Carries one Fairtrade item that Gson reads from a JSON object.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson skips this constructor, so a missing key leaves a String field null despite its non-null
 * type.
 */
data class Fairtrade(@SerializedName("name")
                     val name: String,
                     @SerializedName("kind")
                     val kind: String,
                     @SerializedName("image_url")
                     val imageUrl: String,
                     @SerializedName("description")
                     val description: String,
                     @SerializedName("value")
                     val value: Int) : Serializable
