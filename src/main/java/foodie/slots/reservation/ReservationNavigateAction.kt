/*
 * One case for each navigation target, each carrying the same data as the matching view model
 * method. A when expression over it must handle all four cases.
 */
package foodie.slots.reservation

import foodie.apiresponses.reservation.PickupLocation
import foodie.apiresponses.reservation.Store
import foodie.slots.reservation.places.SelectedPlace

sealed class ReservationNavigateAction {
    data class NavigateToPickup(val pickupLocations: List<PickupLocation>) : ReservationNavigateAction()
    data class NavigateToSlots(val selectedPlace: SelectedPlace) : ReservationNavigateAction()
    data class NavigateToAddress(val zipCode: String?, val city: String?) : ReservationNavigateAction()
    data class NavigateToDelivery(val stores: List<Store>, val address: String) : ReservationNavigateAction()
}
