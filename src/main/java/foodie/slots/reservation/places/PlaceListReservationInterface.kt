/*
 * Sets the contract between the place list screen and its view model. The view model takes user
 * actions and lifecycle calls, and sends display updates back through View.
 */
package foodie.slots.reservation.places

import foodie.slots.reservation.DeliveryType
import foodie.slots.reservation.ReservationNavigateAction
import foodie.util.SingleLiveEvent

interface PlaceListReservationInterface {

    interface ViewModel {

        val navigateAction: SingleLiveEvent<ReservationNavigateAction>

        fun attachView(view: View)

        fun detachView()

        fun selectPlace(place: Place)

        fun navigateToSlots()

        fun onLocationPermissionGranted()

        fun fetchAll()
    }

    interface View {

        fun renderTitles(deliveryType: DeliveryType)

        fun showPlaces(places: List<Place>)

        fun showLoader(show: Boolean)

        fun showError()

        fun showSeeAllLoader(show: Boolean)

        fun showSeeAll(show: Boolean)
    }
}
