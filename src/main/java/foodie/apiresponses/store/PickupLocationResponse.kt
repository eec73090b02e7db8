/*
 * Gson model that unwraps a single pickup location from the response's "data" field.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class PickupLocationResponse(
  @SerializedName("data")
  val pickupLocation: PickupLocation
)
