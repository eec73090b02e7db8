/*
 * Pairs one parsed store with the mutable list of pickup locations read from JSON.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class CollectionStore(
  @SerializedName("store")
  var store: Store,
  @SerializedName("pickup_locations")
  var pickupLocations: MutableList<PickupLocation>
)
