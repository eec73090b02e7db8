/*
 * Gson model of an image; every field has a default, so absent JSON keys keep it.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class Image(
  @SerializedName("guid") val guid: String = "",
  @SerializedName("type") val type: String = "",
  @SerializedName("ordinal") val ordinal: Int = 0)
