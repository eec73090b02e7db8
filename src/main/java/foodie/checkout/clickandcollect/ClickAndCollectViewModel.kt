/*
 * Fetches collection stores, flattens their pickup locations into one list, orders it, renders it,
 * and preselects the last used location. pickupLocations keeps the last rendered list so that
 * refresh can re-run preselection without fetching again. attachView must come before any other
 * call, because view is lateinit.
 */
package foodie.checkout.clickandcollect

import android.location.Location

import foodie.api.FoodieApiInterface
import foodie.apiresponses.foodieCheckout.PickupLocation
import foodie.apiresponses.store.Place
import foodie.stores.PlaceDataUtil
import foodie.util.LocationUtil
import foodie.util.RetryWithDelayObservable

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ClickAndCollectViewModel constructor(
    private val foodieApi: FoodieApiInterface,
    private val placeDataUtil: PlaceDataUtil,
    private val locationUtil: LocationUtil
) : ClickAndCollectInterface.ViewModel {
    /**
     * clear() disposes the current requests but leaves the composite usable, so a later load can
     * add to it.
     */
    private var subscription = CompositeDisposable()
    /**
     * Any callback that reaches this before attachView throws an
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: ClickAndCollectInterface.View
    private var pickupLocations: List<PickupLocation> = listOf()

    override fun attachView(view: ClickAndCollectInterface.View) {
        this.view = view
    }

    override fun detachView() {
        subscription.clear()
    }

    override fun refresh() {
        preselectLocationIfNeed()
    }

    /**
     * Failures pass through RetryWithDelayObservable before they reach the error handler, which
     * hides the loader and shows the error.
     */
    override fun getClickAndCollectLocations() {
        view.showLoader(true)
        subscription.add(
            foodieApi.getCollectionStores()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({ result ->
                    view.showLoader(false)
                    // A non-200 status is treated like a failure, but the loader has already been
                    // hidden above.
                    if (result.status == 200) {
                        val location: Location? = locationUtil.lastKnownLocation
                        val lastPickupLocationGuid = placeDataUtil.lastPickupLocationGuid
                        // Pickup locations from all collection stores are merged into one list
                        // before sorting.
                        val list  = sortLocations(result.message.collectionStores.map { it.pickupLocations }.flatten(), location, placeDataUtil.selectedPlace, lastPickupLocationGuid)
                        view.renderPlaces(list)

                        // The list is stored after rendering so that preselection, here and in
                        // refresh, sees the sorted order.
                        pickupLocations = list
                        preselectLocationIfNeed()
                    } else {
                        view.showError()
                    }
                }, {
                    view.showLoader(false)
                    view.showError()
                }))
    }

    override fun sortLocations(
        locationList: List<PickupLocation>,
        location: Location?,
        selectedPlace: Place?,
        lastPickupLocationGuid: String?
    ): List<PickupLocation> {
        // Distances are written onto the PickupLocation objects themselves, and the comparator
        // reads them from there.
        if (location != null) {
            calculateDistance(locationList, location)
        }
        // Last used pickup location first, then those of the selected store, then by distance
        return locationList.sortedWith(Comparator<PickupLocation> { s1, s2 ->
            if (s1.guid == lastPickupLocationGuid) return@Comparator -1
            // Example: C is the last used location, A belongs to the selected store and is 5 km
            // away, and B belongs to another store and is 1 km away. The order comes out C, A, B.
            if (s2.guid == lastPickupLocationGuid) return@Comparator 1
            if (s1.storeGuid == selectedPlace?.uuid && s2.storeGuid != selectedPlace?.uuid) return@Comparator -1
            if (s1.storeGuid != selectedPlace?.uuid && s2.storeGuid == selectedPlace?.uuid) return@Comparator 1
            // Entries without a distance count as Float.MAX_VALUE and sort last. With no location,
            // the stable sort keeps the server's order within each group.
            when {
                location == null -> 0
                else -> (s1.distanceToUserLocation ?: Float.MAX_VALUE).compareTo(
                    s2.distanceToUserLocation ?: Float.MAX_VALUE
                )
            }
        })
    }

    /**
     * Each entry is updated in place with its distance in meters from loc.
     */
    override fun calculateDistance(locationList: List<PickupLocation>, loc: Location) {
        locationList.forEach {
            val location = Location("")
            location.latitude = it.lat
            location.longitude = it.lon
            it.distanceToUserLocation = loc.distanceTo(location)
        }
    }

    /**
     * Only the first entry is checked, which relies on the sort moving the last used guid to the
     * front. An empty list selects nothing.
     */
    private fun preselectLocationIfNeed() {
        if (pickupLocations.isNotEmpty() && pickupLocations[0].guid == placeDataUtil.lastPickupLocationGuid) {
            view.selectPickupLocation(pickupLocations[0], 0)
        }
    }
}
