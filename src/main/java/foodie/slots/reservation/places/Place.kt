/*
 * Holds one store location with identifiers, name, coordinates and address; only the payment flag
 * and distance can be changed after construction.
 */
package foodie.slots.reservation.places

import java.io.Serializable

data class Place(val storeGuid: String,
                 val pickupLocationId: Int?,
                 val name: String,
                 val latitude: Double,
                 val longitude: Double,
                 val address: String,
                 var hasOnlyOnlinePayment: Boolean,
                 var distance: Float?) : Serializable
