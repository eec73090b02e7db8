/*
 * Builds the pickup and delivery place lists from reservation API data and forwards every
 * navigation request to the attached view. Each place gets a distance from the device's last known
 * location, and both lists are sorted by that distance before they reach the view. attachView must
 * run before any navigate method, because the view is lateinit and is only set there.
 */
package foodie.slots.reservation

import androidx.lifecycle.ViewModel

import foodie.apiresponses.reservation.PickupLocation
import foodie.apiresponses.reservation.Store
import foodie.slots.reservation.places.Place
import foodie.slots.reservation.places.SelectedPlace
import foodie.util.LocationUtil
import foodie.util.distanceTo

class ReservationViewModel(private val locationUtil: LocationUtil) : ViewModel(),
    ReservationInterface.ViewModel {

    /**
     * Set only by attachView; calling a navigate method first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: ReservationInterface.View

    override fun attachView(view: ReservationInterface.View) {
        this.view = view
    }

    override fun detachView() {

    }

    override fun navigateToPickup(pickupLocations: List<PickupLocation>) {
        // The location is read once per pickup location, so distance is null for an entry whenever
        // no location is known. sortedBy puts null distances before any number.
        val places = pickupLocations.map {
            val location = locationUtil.lastKnownLocation

            Place(
                storeGuid = it.storeGuid,
                pickupLocationId = it.id,
                name = it.name,
                latitude = it.latitude,
                longitude = it.longitude,
                address = it.address,
                hasOnlyOnlinePayment = it.paymentMethods.onDelivery.isEmpty(),
                distance = location?.run { distanceTo(it.latitude, it.longitude) }
            )
        }.sortedBy { it.distance }
        view.navigateToPickup(places)
    }

    override fun navigateToDelivery(stores: List<Store>, address: String) {
        // Non-deliverable stores are dropped. Delivery places have no pickupLocationId and are
        // always marked online-payment only.
        val places = stores.filter { it.deliverable }.map {
            val location = locationUtil.lastKnownLocation

            Place(
                storeGuid = it.guid,
                pickupLocationId = null,
                name = it.name,
                latitude = it.lat,
                longitude = it.lon,
                address = it.address,
                hasOnlyOnlinePayment = true,
                distance = location?.run { distanceTo(it.lat, it.lon) }
            )
        }.sortedBy { it.distance }
        view.navigateToDelivery(places, address)
    }

    override fun navigateToAddress(zipCode: String?, city: String?) {
        view.navigateToAddress(zipCode, city)
    }

    override fun navigateToSlots(selectedPlace: SelectedPlace) {
        view.navigateToSlots(selectedPlace)
    }
}
