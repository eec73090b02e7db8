/*
 * Holds one poultry preference entry from the user API response; Gson maps the JSON key image_url
 * to imageUrl.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Poultry(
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
):Serializable
