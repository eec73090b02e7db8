/*
 * Gson model of a named item with kind, image URL, description and an integer value, marked
 * Serializable so instances can pass through Java object serialization.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class Vegan(
    @SerializedName("name") val name: String,
    @SerializedName("kind") val kind: String,
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("description") val description: String,
    @SerializedName("value") val value: Int

): java.io.Serializable
