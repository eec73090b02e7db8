/*
 * Holds the list of places shown for a reservation and keeps it sorted, with the selected store
 * first and the rest ordered by distance. attachView must run first, because every other method
 * that touches the view reads the lateinit view. For pickup, fetchAll swaps the initial list for
 * every pickup location of every collection store. navigateToSlots emits a one-shot navigation
 * event. For delivery it first refreshes the store's payment info. Every request is held in one
 * CompositeDisposable, and detachView clears it.
 */
package foodie.slots.reservation.places

import android.location.Location

import foodie.apiresponses.foodieCheckout.PickupLocation
import foodie.slots.reservation.DeliveryType
import foodie.slots.reservation.ReservationNavigateAction
import foodie.util.FoodieApiUtil
import foodie.util.LocationUtil
import foodie.util.PlaceUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.SingleLiveEvent
import foodie.util.distanceTo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class PlaceListReservationViewModel(private val locationUtil: LocationUtil,
                                    private val foodieApiUtil: FoodieApiUtil,
                                    private val placeUtil: PlaceUtil,
                                    private val deliveryType: DeliveryType,
                                    private val deliveryAddress: String?,
                                    places: List<Place>)
  : PlaceListReservationInterface.ViewModel {

  private lateinit var view: PlaceListReservationInterface.View
  private var selectedPlace: Place? = null

  /**
   * The list is sorted once here, using the selected store and location known at construction
   * time. Later updates only re-sort after fetchAll.
   */
  private var places = sort(places)
  private val subscription = CompositeDisposable()
  override val navigateAction = SingleLiveEvent<ReservationNavigateAction>()

  override fun attachView(view: PlaceListReservationInterface.View) {
    this.view = view
    this.view.showPlaces(places)
    this.view.renderTitles(deliveryType)
  }

  override fun detachView() {
    // clear, unlike dispose, leaves the container usable, so requests added after a later
    // attachView still run.
    subscription.clear()
  }

  override fun onLocationPermissionGranted() {
    // Without a last known location every distance becomes null. The list keeps its current order
    // and is not re-sorted.
    places.forEach { place -> place.distance = locationUtil.lastKnownLocation?.distanceTo(place.latitude, place.longitude) }
    view.showPlaces(places)
  }

  override fun selectPlace(place: Place) {
    selectedPlace = place
  }

  override fun navigateToSlots() {
    when (deliveryType) {
      // With nothing selected this returns silently. Otherwise updatePaymentInfo calls back into
      // the private navigateToSlots overload.
      DeliveryType.DELIVERY -> updatePaymentInfo(selectedPlace ?: return, ::navigateToSlots)
      DeliveryType.PICKUP -> navigateToSlots(selectedPlace)
      else -> Unit
    }
  }

  override fun fetchAll() {
    if (deliveryType == DeliveryType.PICKUP) {
      view.showSeeAll(false)
      view.showSeeAllLoader(true)
      subscription.add(foodieApiUtil.getCollectionStores()
          .retryWhen(RetryWithDelayObservable(3, 3000))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({ response ->
            view.showSeeAllLoader(false)
            // A non-200 reply shows the See all button again so the user can retry.
            if (response.status != 200) {
              view.showError()
              view.showSeeAll(true)
              return@subscribe
            }

            val collectionStores = response.message.collectionStores
            // Each store's pickup locations are flattened into one list, which replaces the
            // previous places entirely.
            places = sort(collectionStores.map { it.pickupLocations }
                .flatten()
                .map { it.toPlace(locationUtil.lastKnownLocation) })

            view.showPlaces(places)
          }, {
            view.showSeeAll(true)
            view.showSeeAllLoader(false)
            view.showError()
          })
      )
    }
  }

  private fun navigateToSlots(place: Place?) {
    place?.let { navigateAction.value = ReservationNavigateAction.NavigateToSlots(SelectedPlace(it, deliveryType, deliveryAddress)) }
  }

  private fun updatePaymentInfo(place: Place, completion: (Place) -> Unit) {
    // Places with a pickup location id return without calling completion, so no navigation event
    // is emitted for them.
    if (place.pickupLocationId != null) return

    view.showLoader(true)

    subscription.add(foodieApiUtil.getOrderStoreInfo(place.storeGuid).retryWhen(RetryWithDelayObservable(3, 3000))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          if (it.status == 200) {
            val paymentMethods = it.message.store_info.paymentMethods
            // This is true only when no on-delivery method exists and at least one invoice method
            // does. Empty on-delivery and empty invoice gives false.
            place.hasOnlyOnlinePayment = paymentMethods.onDelivery.isEmpty() && !paymentMethods.invoice.isNullOrEmpty()
          }
          completion(place)
        }, {
          // Completion also runs on failure, so navigation still happens with the place's previous
          // payment flag.
          completion(place)
        })
    )
  }

  // The currently selected store comes first, the rest is ordered by distance when a location is known
  private fun sort(places: List<Place>): List<Place> {
    val selectedPlace = placeUtil.selectedPlace
    val userLocation = locationUtil.lastKnownLocation

    return places.sortedWith(Comparator { o1, o2 ->
      when {
        o1.storeGuid == selectedPlace?.uuid && o2.storeGuid != selectedPlace?.uuid -> -1
        o2.storeGuid == selectedPlace?.uuid && o1.storeGuid != selectedPlace?.uuid -> 1
        // Without a location every other pair compares equal. sortedWith is stable, so the input
        // order is kept.
        userLocation == null -> 0
        else -> (o1.distance ?: Float.MAX_VALUE).compareTo(o2.distance ?: Float.MAX_VALUE)
      }
    })
  }
}

/**
 * Unlike updatePaymentInfo, this flag ignores invoice methods and only checks that on-delivery is
 * empty.
 */
private fun PickupLocation.toPlace(location: Location?) = Place(
    storeGuid = storeGuid,
    pickupLocationId = id,
    name = name,
    latitude = lat,
    longitude = lon,
    address = address,
    distance = location?.distanceTo(lat, lon),
    hasOnlyOnlinePayment = paymentMethods.onDelivery.isEmpty()
)
