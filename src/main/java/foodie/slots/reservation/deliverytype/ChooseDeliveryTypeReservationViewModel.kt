/*
 * Backs a screen where the user picks pickup or home delivery for a reservation: it turns a postal
 * code into delivery-store and pickup-point lists and emits one-shot navigation actions.
 * fetchPlacesInRange starts two network loads at once, and their busy flags gate navigateToPickup
 * and navigateToAddress. When no postal code is known, those methods fall back to the device's
 * last known location, reverse-geocoded to a postal code. All network and geocoding work runs on
 * the io scheduler, is observed on the main thread, and is held in one CompositeDisposable that
 * detachView clears. attachView must run before any other method, because view is lateinit.
 */
package foodie.slots.reservation.deliverytype

import foodie.apiresponses.reservation.PickupLocation
import foodie.slots.reservation.ReservationNavigateAction
import foodie.slots.reservation.places.SelectedPlace
import foodie.util.FoodieApiUtil
import foodie.util.LocationUtil
import foodie.util.LocationValue
import foodie.util.RetryWithDelayObservable
import foodie.util.SingleLiveEvent
import foodie.util.reservation.ReservationUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ChooseDeliveryTypeReservationViewModel(
    private val foodieApiUtil: FoodieApiUtil,
    private val locationUtil: LocationUtil,
    private val reservationUtil: ReservationUtil,
) : ChooseDeliveryTypeReservationInterface.ViewModel {

    /**
     * Fallback postal code, the radius passed to every pickup-location query, and the country sent
     * with every store and pickup request.
     */
    companion object {
        private const val DEFAULT_ZIP_CODE = "00100"
        private const val RADIUS = 40_000
        private const val COUNTRY = "Finland"
    }

    private lateinit var view: ChooseDeliveryTypeReservationInterface.View
    private val subscription = CompositeDisposable()
    /**
     * Last filtered pickup list. navigateToPickup reuses it when a postal code is already known,
     * so it stays empty until a fetch completes.
     */
    private var pickupLocations: List<PickupLocation> = listOf()
    /**
     * Each flag is true while its request is in flight, and the matching navigation method returns
     * early meanwhile. detachView resets both, because clearing the subscriptions drops the
     * callbacks that would reset them.
     */
    private var isPickupLocationsLoading = false
    private var isDeliveryStoresLoading = false
    /**
     * Null until fetchPlacesInRange or a geocoded delivery lookup sets it. While null, both
     * navigation methods take the location-based path.
     */
    private var zipCode: String? = null
    private var locality: String? = null
    override val navigateAction = SingleLiveEvent<ReservationNavigateAction>()

    override fun attachView(view: ChooseDeliveryTypeReservationInterface.View) {
        this.view = view
        view.showLastReservedSlotsInfo(reservationUtil.getLastSelectedPlaces())
    }

    override fun detachView() {
        subscription.clear()
        isPickupLocationsLoading = false
        isDeliveryStoresLoading = false
    }

    override fun fetchPlacesInRange(zipCode: String) {
        this.zipCode = zipCode
        // Clearing first disposes any earlier lookups, so responses for an old code cannot
        // overwrite the lists for the new one. It also cancels pending location and geocoding
        // work.
        subscription.clear()
        fetchDeliveryStores(zipCode)
        fetchPickupLocations(zipCode)
    }

    override fun locateUser() {
        view.showUserLocationLoader(true)
        val location =
            locationUtil.getLastKnownLocationResult(ReservationFineLocationRequest.LOCATE_USER.code)

        // Any result other than LocationValue only hides the loader and shows no error.
        if (location is LocationValue) {
            if (location.location != null) {
                subscription.add(
                    locationUtil.getAddress(location.location)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            {
                                view.showUserLocationLoader(false)
                                // A null address changes nothing beyond hiding the loader.
                                if (it != null) view.onUserLocated(it)
                            },
                            {
                                view.showUserLocationLoader(false)
                                view.showError()
                            }
                        )
                )
            } else {
                view.showUserLocationLoader(false)
                view.showError()
            }
        } else {
            view.showUserLocationLoader(false)
        }
    }

    override fun navigateToPickup(requestPermission: Boolean) {
        // Ignores taps while the pickup fetch started by fetchPlacesInRange is running, so a
        // half-loaded list is never passed on.
        if (isPickupLocationsLoading) return

        if (zipCode != null) {
            // With a known code the cached list is sent as is, even when it is empty after a
            // failed fetch.
            navigateAction.value = ReservationNavigateAction.NavigateToPickup(pickupLocations)
        } else {
            val location =
                locationUtil.getLastKnownLocationResult(
                    ReservationFineLocationRequest.PICKUP_LOCATION_DEFAULT.code,
                    requestPermission
                )

            // If the result is not a LocationValue, nothing happens and no loader is shown.
            if (location is LocationValue) {
                view.showLoader(true)
                if (location.location != null) {
                    // The address's postal code feeds the private navigateToPickup(String)
                    // overload. A null address, a null code or a geocoding error all fall back to
                    // DEFAULT_ZIP_CODE, so the search always gets a code.
                    subscription.add(
                        locationUtil.getAddress(location.location)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                { address ->
                                    navigateToPickup(address?.postalCode ?: DEFAULT_ZIP_CODE)
                                },
                                {
                                    navigateToPickup(DEFAULT_ZIP_CODE)
                                }
                            )
                    )
                } else {
                    navigateToPickup(DEFAULT_ZIP_CODE)
                }
            }
        }
    }

    override fun navigateToAddress(requestPermission: Boolean) {
        if (isDeliveryStoresLoading) return

        if (zipCode != null) {
            // locality may still be null here if no delivery store was returned for this code.
            navigateAction.value =
                ReservationNavigateAction.NavigateToAddress(zipCode, locality)
        } else {
            val location =
                locationUtil.getLastKnownLocationResult(
                    ReservationFineLocationRequest.DELIVERY_LOCATION_DEFAULT.code,
                    requestPermission
                )

            if (location is LocationValue) {
                if (location.location != null) {
                    view.showLoader(true)
                    subscription.add(
                        locationUtil.getAddress(location.location)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                { address ->
                                    zipCode = address?.postalCode
                                    // Storing the geocoded code and locality means the next call
                                    // takes the direct branch without geolocating again.
                                    locality = address?.locality
                                    navigateAction.value =
                                        ReservationNavigateAction.NavigateToAddress(zipCode, locality)
                                },
                                {
                                    // On geocoding failure the address screen still opens, just
                                    // with no prefilled code or locality.
                                    navigateAction.value =
                                        ReservationNavigateAction.NavigateToAddress(
                                            null,
                                            null
                                        )
                                }
                            )
                    )
                } else {
                    navigateAction.value =
                        ReservationNavigateAction.NavigateToAddress(null, null)
                }
            }
        }
    }

    override fun navigateToSlotList(selectedPlace: SelectedPlace) {
        navigateAction.value =
            ReservationNavigateAction.NavigateToSlots(selectedPlace = selectedPlace)
    }


    private fun fetchDeliveryStores(zipCode: String) {
        isDeliveryStoresLoading = true
        // Errors go through retryWhen with RetryWithDelayObservable(3, 3000) for resubscription
        // before the error callback below is reached.
        subscription.add(foodieApiUtil.getDeliveryStores(zipCode, COUNTRY)
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                isDeliveryStoresLoading = false
                // Any status other than 200 counts as a failure. The error is shown, but the view
                // still receives an empty list, as it does in the error callback.
                if (it.status == 200) {
                    val deliveryStores = it.message.deliveryStores ?: listOf()
                    if (deliveryStores.isNotEmpty()) {
                        // The first store's postArea becomes the locality later passed to
                        // NavigateToAddress. For example, stores [A, B] give A.postArea.
                        locality = deliveryStores[0].postArea
                    }
                    view.onDeliveryStoresReady(deliveryStores)
                } else {
                    view.showError()
                    view.onDeliveryStoresReady(listOf())
                }
            }, {
                isDeliveryStoresLoading = false
                view.showError()
                view.onDeliveryStoresReady(listOf())
            }))
    }

    private fun fetchPickupLocations(zipCode: String) {
        isPickupLocationsLoading = true
        subscription.add(
            foodieApiUtil.getPickupLocations(zipCode, COUNTRY, RADIUS)
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    isPickupLocationsLoading = false
                    if (it.status == 200) {
                        // A null list from the response, passed through the filter, becomes an
                        // empty list.
                        pickupLocations = filterPickupLocations(it.message.pickupLocations) ?: listOf()
                        view.onPickupLocationsReady(pickupLocations)
                    } else {
                        view.showError()
                        pickupLocations = listOf()
                        view.onPickupLocationsReady(pickupLocations)
                    }
                }, {
                    isPickupLocationsLoading = false
                    view.showError()
                    pickupLocations = listOf()
                    view.onPickupLocationsReady(pickupLocations)
                })
        )
    }

    /**
     * Keeps only locations that are active, are open for ordering and have at least one payment
     * method. Null input returns null, which callers turn into an empty list.
     */
    private fun filterPickupLocations(pickupLocations: List<PickupLocation>?): List<PickupLocation>? {
        return pickupLocations?.filter {
            it.active && it.activeForOrdering && it.paymentMethods.isNotEmpty()
        }
    }

    /**
     * Unlike fetchPickupLocations, this overload does not set isPickupLocationsLoading or
     * this.zipCode. On success it navigates instead of calling onPickupLocationsReady. The loader
     * is hidden here only on failure.
     */
    private fun navigateToPickup(zipCode: String) {
        subscription.add(
            foodieApiUtil.getPickupLocations(zipCode, COUNTRY, RADIUS)
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.status == 200) {
                        pickupLocations = filterPickupLocations(it.message.pickupLocations) ?: listOf()
                        navigateAction.value =
                            ReservationNavigateAction.NavigateToPickup(pickupLocations)
                    } else {
                        view.showLoader(false)
                        view.showError()
                    }
                }, {
                    view.showLoader(false)
                    view.showError()
                })
        )
    }
}
