/*
 * Wraps one delivery slot reservation read from the JSON key "reservation".
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName

data class ReserveDeliverySlotMessage(
    @SerializedName("reservation")
    val reservation: DeliverySlotReservation
)
