/*
 * Gson fills this from JSON carrying a numeric status and trId.
 */
package foodie.apiresponses.reservation

import com.google.gson.annotations.SerializedName

data class CancelSlotReservationResponse(

    @SerializedName("status")
    var status: Int,

    @SerializedName("trId")
    val trId: String

)
