/*
 * Gson fills this from a JSON object, mapping its "results" array into a nullable list of pickup
 * locations.
 */
package foodie.apiresponses.reservation

import com.google.gson.annotations.SerializedName

data class PickupLocationsMessage (
    @SerializedName("results") var pickupLocations: List<PickupLocation>?
)
