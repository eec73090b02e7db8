/*
 * Contract between the reservation screen and its view model. The view model takes API results
 * such as Store and PickupLocation. The view receives lists of Place to render. attachView and
 * detachView bracket each activity instance's lifetime.
 */
package foodie.slots.reservation

import foodie.apiresponses.reservation.PickupLocation
import foodie.apiresponses.reservation.Store
import foodie.slots.reservation.places.Place
import foodie.slots.reservation.places.SelectedPlace

interface ReservationInterface {

    interface View {
        fun navigateToPickup(places:List<Place>)
        fun navigateToDelivery(places:List<Place>, address: String?)
        fun navigateToAddress(zipCode: String?, city: String?)
        fun navigateToSlots(selectedPlace: SelectedPlace)
    }

    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        fun navigateToAddress(zipCode: String?, city: String?)
        fun navigateToDelivery(stores: List<Store>, address: String)
        fun navigateToPickup(pickupLocations: List<PickupLocation>)
        fun navigateToSlots(selectedPlace: SelectedPlace)
    }
}
