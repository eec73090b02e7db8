/*
 * A Serializable value holding a chosen place, its delivery type and an optional address.
 */
package foodie.slots.reservation.places

import foodie.slots.reservation.DeliveryType

import java.io.Serializable

data class SelectedPlace(
    val place: Place,
    val deliveryType: DeliveryType,
    val deliveryAddress: String?
) : Serializable
