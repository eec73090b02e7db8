/*
 * Finds which stores can deliver to the checkout address and shows them.
 * getDeliveryStoresForAddress starts a chain of requests: it checks the address, deletes the saved
 * address under state.addressId, adds it back as a home delivery address and keeps the new id in
 * state, then loads places and keeps those matching the deliverable stores. Each request runs on
 * the io scheduler, reports on the main thread and is held in one CompositeDisposable that
 * detachView clears. The view must be attached first, because every step reports its loader, error
 * or result through it.
 */
package foodie.checkout.deliveryStoreSelection

import android.content.Context

import com.lordalio.Foodie.R

import foodie.api.FoodieApiInterface
import foodie.apiresponses.foodieCheckout.CheckAddressResponse
import foodie.apiresponses.foodieCheckout.DeliveryAddressPayload
import foodie.apiresponses.foodieCheckout.DeliveryStore
import foodie.apiresponses.store.Place
import foodie.apiresponses.user.UserDeliveryAddressesResponse
import foodie.checkout.FoodieCheckoutState
import foodie.slots.reservation.slots.SlotReservation
import foodie.stores.PlaceDataUtil
import foodie.util.FoodieApiDataUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.reservation.ReservationUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * View model which will be responsible for loading and fetching delivery stores.
 */
class DeliveryStoreSelectionViewModel(
    private val context: Context,
    private val foodieApiUtil: FoodieApiInterface,
    private val placeDataUtil: PlaceDataUtil,
    private val reservationUtil: ReservationUtil
) : DeliveryStoreSelectionInterface.ViewModel {
    /**
     * Property for this view.
     */
    lateinit var view: DeliveryStoreSelectionInterface.View

    /**
     * Subscription holder
     */
    private val subscription: CompositeDisposable = CompositeDisposable()

    /**
     * Api data util
     */
    private val apiDataUtil: FoodieApiDataUtil by lazy {
        // Created on first use from the same context that was passed to the constructor.
        FoodieApiDataUtil(this.context)
    }

    /**
     * method to register view with this view model.
     */
    override fun attachView(view: DeliveryStoreSelectionInterface.View) {
        this.view = view
    }

    /**
     * Method to clear view for this view model.
     */
    override fun detachView() {
        // Clearing cancels any chain still in flight, so no callback reaches a detached view.
        // Because clear is used rather than dispose, the container still accepts requests after
        // the view attaches again.
        this.subscription.clear()
    }

    /**
     * Method to get delivery stores for address
     */
    override fun getDeliveryStoresForAddress(
        state: FoodieCheckoutState
    ) {
        // state.address must already be set, or this throws before the loader is shown.
        val address: DeliveryAddressPayload = state.address!!
        // The loader stays up across the whole chain and is hidden only by the step that ends it,
        // either with an error or with the store list.
        this.view.showLoader(true)
        // Failed requests are resubscribed through RetryWithDelayObservable, so the error branch
        // below runs only after that gives up.
        this.subscription.add(
            this.foodieApiUtil.checkOrderAddress(address).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({ response: CheckAddressResponse ->
                    if (response.status == 200) {
                        // A 200 status with deliveryAvailable false gets the same no-stores
                        // message as a non-200 status.
                        if (!response.message.deliveryAvailable) {
                            this.view.showLoader(false)
                            this.view.showError(this.context.getString(R.string.no_stores_found))
                        } else {
                            // Only this branch continues the chain, passing the store list through
                            // the address swap to getPlaces.
                            this.removeDeliveryAddress(state, response.message.deliveryStores)
                        }
                    } else {
                        this.view.showLoader(false)
                        this.view.showError(this.context.getString(R.string.no_stores_found))
                    }
                }, {
                    this.view.showLoader(false)
                    // A transport failure shows a generic error rather than the no-stores message.
                    this.view.showError(this.context.getString(R.string.error_perform_action))
                })
        )
    }

    /**
     * Cancels the held slot reservation on the server and locally, and does nothing when there is
     * none. The request is not added to the subscription and ignores both result and error, and
     * reservationUtil.cancel runs at once without waiting for it.
     */
    override fun removeReservation() {
        this.reservationUtil.reservation?.let { reservation: SlotReservation ->
            this.foodieApiUtil.cancelSlotReservation(reservation.token)
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { },
                    { }
                )
            this.reservationUtil.cancel()
        }
    }

    /**
     * Method to map places with store guids of delivery stores
     */
    private fun getPlaces(
        deliveryStores: List<DeliveryStore>
    ) {
        // A place is kept when its uuid, with every hyphen removed, equals the storeGuid of some
        // delivery store. For example, uuid "ab-12" matches guid "ab12". The kept places stay in
        // the order of places, and an empty match is still shown as an empty list.
        this.subscription.add(this.placeDataUtil.places.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ places: List<Place> ->
                val storeList = places.filter { place ->
                    deliveryStores.any { deliveryStore ->
                        deliveryStore.storeGuid == place.uuid.replace("-", "")
                    }
                }
                this.view.showLoader(false)
                this.view.showDeliveryStores(storeList)
            }, {
                this.view.showLoader(false)
                this.view.showError(context.getString(R.string.error_perform_action))
            }))
    }

    /**
     * Method to remove and add address
     */
    private fun removeDeliveryAddress(
        state: FoodieCheckoutState,
        deliveryStores: List<DeliveryStore>
    ) {
        // Only a non-null 200 response leads on to re-adding the address. Any other outcome ends
        // the chain with an error, and unlike the other steps this request has no retry.
        this.subscription.add(
            this.foodieApiUtil.removeDeliveryAddress(state.addressId.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ res: UserDeliveryAddressesResponse? ->
                    if (res != null && res.status == 200) {
                        this.addHomeDeliveryAddress(state, deliveryStores)
                    } else {
                        this.view.showLoader(false)
                        this.view.showError(context.getString(R.string.error_perform_action))
                    }
                }, {
                    this.view.showLoader(false)
                    this.view.showError(context.getString(R.string.error_perform_action))
                })
        )
    }

    /**
     * Method to add home delivery address
     */
    private fun addHomeDeliveryAddress(
        state: FoodieCheckoutState,
        deliveryStores: List<DeliveryStore>
    ) {
        // Needs state.address non-null again, since the address is re-added from it.
        val address: DeliveryAddressPayload = state.address!!
        this.subscription.add(this.foodieApiUtil.addUserDeliveryAddresses(
            this.apiDataUtil.getAddHomeDeliveryAddressParams(
                address,
                state.profile
            )
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe({ response: UserDeliveryAddressesResponse ->
                if (response.status == 200) {
                    // The new id replaces state.addressId, so a later run of this chain deletes
                    // the address that was just added.
                    state.addressId = response.message.addedAddressSummary.id
                    this.getPlaces(deliveryStores)
                } else {
                    this.view.showLoader(false)
                    this.view.showError(context.getString(R.string.error_perform_action))
                }
            }, {
                this.view.showLoader(false)
                this.view.showError(context.getString(R.string.error_perform_action))
            }))
    }
}
