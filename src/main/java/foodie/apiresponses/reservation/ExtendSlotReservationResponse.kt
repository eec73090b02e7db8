/*
 * Top-level Gson shape: numeric status, trId, and an ExtendSlotReservationMessage under message
 * that wraps the reservation.
 */
package foodie.apiresponses.reservation

import com.google.gson.annotations.SerializedName

data class ExtendSlotReservationResponse(


    @SerializedName("status")
    val status: Int,

    @SerializedName("message")
    val message: ExtendSlotReservationMessage,

    @SerializedName("trId")
    val trId: String

)
