/*
 * Gson-mapped response envelope holding a numeric status, a message that wraps the results list,
 * and trId.
 */
package foodie.apiresponses.reservation

import com.google.gson.annotations.SerializedName

data class PickupLocationsResponse (
    @SerializedName("status") var status: Int,
    @SerializedName("message") var message: PickupLocationsMessage,
    @SerializedName("trId") val trId: String
)
