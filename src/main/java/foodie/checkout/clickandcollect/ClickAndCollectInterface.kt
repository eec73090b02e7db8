/*
 * Declares the contract between the click-and-collect pickup list and its view model. The view
 * model loads and orders pickup locations and drives the view through callbacks that render the
 * list, toggle the loader, report errors and select a row.
 */
package foodie.checkout.clickandcollect

import android.location.Location

import foodie.apiresponses.foodieCheckout.PickupLocation
import foodie.apiresponses.store.Place

interface ClickAndCollectInterface {
    interface View {
        fun renderPlaces(pickupLocationList: List<PickupLocation>)
        fun showLoader(show: Boolean)
        fun showError()
        fun selectPickupLocation(pickupLocation: PickupLocation, position: Int)
    }
    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        fun refresh()
        fun getClickAndCollectLocations()
        fun calculateDistance(locationList: List<PickupLocation>, loc: Location)
        /**
         * Each of location, selectedPlace and lastPickupLocationGuid may be null, and the ordered
         * list is returned.
         */
        fun sortLocations(locationList: List<PickupLocation>, location: Location?, selectedPlace: Place?, lastPickupLocationGuid: String?): List<PickupLocation>
    }
}
