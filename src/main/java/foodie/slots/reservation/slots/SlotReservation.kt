/*
 * Serializable data class holding a reserved slot's store, optional pickup location, delivery type
 * and date, time window, price and payment method. Only token and expirationTime are var, so those
 * two can be reassigned on an existing instance while every other field stays fixed.
 */
package foodie.slots.reservation.slots

import foodie.apiresponses.foodieCheckout.PaymentMethods
import foodie.slots.reservation.DeliveryType

import java.io.Serializable

data class SlotReservation(val slotId: String,
                           val storeGuid: String,
                           val name: String,
                           val pickupLocationId: Int?,
                           val pickupLocationAddress: String?,
                           val deliveryType: DeliveryType,
                           val deliveryDate: String,
                           val startTime: String,
                           val endTime: String,
                           var token: String,
                           var expirationTime: String,
                           val price: Double,
                           val payment: PaymentMethods) : Serializable
