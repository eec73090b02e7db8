package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

/**
 * A pickup location of a place, as the retailer API lists it.
 */
data class PickupLocation(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String
)
