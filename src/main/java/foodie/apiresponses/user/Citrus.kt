package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Same fields as Beef and Heart; PreferenceUtil reads them by name through reflection.
 */
data class Citrus(
    @SerializedName("name") val name: String,
    @SerializedName("kind") val kind: String,
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("description") val description: String,
    @SerializedName("value") val value: Int
) : Serializable
