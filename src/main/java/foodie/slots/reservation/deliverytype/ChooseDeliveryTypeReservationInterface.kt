/*
 * Defines the contract between the delivery-type screen and its view model. The view model
 * receives user intents (locate, navigate, fetch by zip code) and pushes results back through the
 * attached View. Navigation is emitted separately on navigateAction. The fragment calls attachView
 * before using the model and detachView when its view is destroyed.
 */
package foodie.slots.reservation.deliverytype

import android.location.Address

import foodie.apiresponses.reservation.PickupLocation
import foodie.apiresponses.reservation.Store
import foodie.slots.reservation.ReservationNavigateAction
import foodie.slots.reservation.places.SelectedPlace
import foodie.util.SingleLiveEvent

interface ChooseDeliveryTypeReservationInterface {

    interface ViewModel {
        val navigateAction: SingleLiveEvent<ReservationNavigateAction>
        fun attachView(view: ChooseDeliveryTypeReservationInterface.View)
        fun detachView()
        fun locateUser()
        /**
         * requestPermission defaults to true. The fragment passes false after a permission result
         * so that the request is not repeated.
         */
        fun navigateToPickup(requestPermission: Boolean = true)
        fun navigateToAddress(requestPermission: Boolean = true)
        fun navigateToSlotList(selectedPlace: SelectedPlace)
        /**
         * The fragment calls this only after the zip code reaches at least five characters.
         */
        fun fetchPlacesInRange(zipCode: String)
    }

    interface View {
        fun onUserLocated(address: Address)
        fun showError()
        fun showLoader(show: Boolean)
        fun showUserLocationLoader(show: Boolean)
        fun showLastReservedSlotsInfo(places: List<SelectedPlace>)
        fun onPickupLocationsReady(pickupLocations: List<PickupLocation>)
        fun onDeliveryStoresReady(stores: List<Store>)
    }
}
