package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

/**
 * The reserved slot with its token sits under the "data" key.
 */
data class SlotReservationResponse(
    @SerializedName("data") val data: Data
)
