/*
 * Gson model that unwraps a single place from the response's "data" field.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class PlaceResponse(
  @SerializedName("data")
  val place: Place
)
