/*
 * Holds a DeliverySlotReservation from the order package, read from the JSON reservation key.
 */
package foodie.apiresponses.reservation

import com.google.gson.annotations.SerializedName
import foodie.apiresponses.order.DeliverySlotReservation

data class ExtendSlotReservationMessage(

    @SerializedName("reservation")
    val reservation: DeliverySlotReservation

)
