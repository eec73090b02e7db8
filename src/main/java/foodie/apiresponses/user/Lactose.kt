/*
 * Gson model holding a name, kind, image URL, description and integer value; it implements
 * java.io.Serializable, so instances can go through Java serialization.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Lactose(
  @SerializedName("name") val name: String,
  @SerializedName("kind") val kind: String,
  @SerializedName("image_url") val imageUrl: String,
  @SerializedName("description") val description: String,
  @SerializedName("value") val value: Int) : Serializable
