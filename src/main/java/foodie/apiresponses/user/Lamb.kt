/*
 * Same fields and JSON keys as Lactose, and also java.io.Serializable, so both types map
 * identically shaped JSON objects.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Lamb(
  @SerializedName("name") val name: String,
  @SerializedName("kind") val kind: String,
  @SerializedName("image_url") val imageUrl: String,
  @SerializedName("description") val description: String,
  @SerializedName("value") val value: Int) : Serializable
