/*
 * Gson model for a list of places under "data", plus the response's "meta" object.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class PlacesListResponse(
  @SerializedName("data")
  val places: List<Place>,
  @SerializedName("meta")
  val meta: Meta
)
