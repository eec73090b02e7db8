/*
 * Holds one Glutein item decoded by Gson from name, kind, image_url, description and value keys.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A missing or null value key leaves value at 0, since Gson never assigns null to an Int.
 */
data class Glutein(@SerializedName("name")
                   val name: String,
                   @SerializedName("kind")
                   val kind: String,
                   @SerializedName("image_url")
                   val imageUrl: String,
                   @SerializedName("description")
                   val description: String,
                   @SerializedName("value")
                   val value: Int) : Serializable
