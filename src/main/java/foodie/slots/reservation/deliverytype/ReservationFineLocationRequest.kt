/*
 * Distinct request codes that tag each location request by its purpose.
 */
package foodie.slots.reservation.deliverytype

enum class ReservationFineLocationRequest(val code: Int) {
    LOCATE_USER(11000),
    PICKUP_LOCATION_DEFAULT(11001),
    DELIVERY_LOCATION_DEFAULT(11002)
}
