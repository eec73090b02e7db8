/*
 * Models a reserved delivery slot as Gson parses it, nesting a DeliverySlot with a pickup location
 * and a store that may be null.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName
import foodie.apiresponses.reservation.PickupLocation

/**
 * Delivery date, token and expiration time stay raw strings.
 */
data class DeliverySlotReservation(
    @SerializedName("delivery_slot") val slot: DeliverySlot,
    @SerializedName("pickup_location") val pickupLocation: PickupLocation?,
    @SerializedName("store") val store: DeliveryStore?,
    @SerializedName("delivery_date") val deliveryDate: String,
    @SerializedName("token") val token: String,
    @SerializedName("expiration_time") val expirationTime: String,
)
