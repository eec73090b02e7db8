/*
 * Gson model for a response whose "data" field holds a list of pickup locations.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class PickupLocationListResponse(
  @SerializedName("data")
  val pickupLocations: List<PickupLocation>
)
