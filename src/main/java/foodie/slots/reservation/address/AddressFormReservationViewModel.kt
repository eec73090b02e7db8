/*
 * Checks a typed address against the backend, then resolves the returned store ids to full store
 * objects before it emits a navigation event. checkAddress sends the first request; on status 200
 * or 300 it passes store guids to fetchStores, which loads the delivery stores for the zip code
 * and filters them. Both requests run on the io scheduler and deliver on the main thread. Their
 * disposables share one CompositeDisposable that detachView clears.
 */
package foodie.slots.reservation.address

import foodie.apiresponses.foodieCheckout.DeliveryAddressPayload
import foodie.slots.reservation.ReservationNavigateAction
import foodie.util.FoodieApiUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.SingleLiveEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class AddressFormReservationViewModel(private val foodieApiUtil: FoodieApiUtil) : AddressFormReservationInterface.ViewModel {
    /**
     * Being lateinit, calling checkAddress before attachView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: AddressFormReservationInterface.View
    private val subscription = CompositeDisposable()

    override val navigateAction = SingleLiveEvent<ReservationNavigateAction>()

    override fun attachView(view: AddressFormReservationInterface.View) {
        this.view = view
    }

    override fun detachView() {
        // clear disposes the in-flight requests but keeps the container usable, so the same
        // instance can take new requests afterwards.
        subscription.clear()
    }

    override fun checkAddress(street: String?, apartment: String?, zipCode: String?, city: String?) {
        // Apartment is optional. A missing required field returns before the loader is shown, so
        // the user sees no message.
        if (street.isNullOrBlank()
            || zipCode.isNullOrBlank()|| city.isNullOrBlank()) {
            return
        }

        view.showLoader(true)

        // Only zip code, city, street and apartment come from the form; the other positional
        // fields are fixed zero or empty values, and a null apartment becomes empty.
        val payload = DeliveryAddressPayload(
            0, "", zipCode, city, "", "",
            "", street, apartment?:""
        )

        subscription.add(foodieApiUtil.checkOrderAddress(payload)
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Any other status is treated as a failure; for example, 500 hides the loader and
                // shows the generic error.
                if (it.status != 200 && it.status != 300 && it.status != 404) {
                    view.showLoader(false)
                    view.showError()
                    return@subscribe
                }

                val responseAddress = it.message

                // A 404 counts as unavailable whatever the deliveryAvailable flag says.
                if (!responseAddress.deliveryAvailable || it.status == 404) {
                    view.showLoader(false)
                    view.onDeliveryUnavailable()

                    return@subscribe
                }

                // Status 300 takes guids from suggestions and 200 takes them from deliveryStores.
                // In both cases the loader stays visible while fetchStores runs.
                if (it.status == 300) {
                    val suggestions = responseAddress.suggestions

                    // zipCode and street are smart-cast to non-null here by the isNullOrBlank
                    // check at the top.
                    fetchStores(zipCode, street, suggestions.map { store -> store.storeGuid })
                } else if (it.status == 200) {
                    val suggestions = responseAddress.deliveryStores

                    fetchStores(zipCode, street, suggestions.map { store -> store.storeGuid })
                }
            }, {
                view.showLoader(false)
                view.showError()
            }))
    }

    private fun fetchStores(zipCode: String, street: String, storeGuids: List<String>) {
        subscription.add(foodieApiUtil.getDeliveryStores(zipCode, "Finland")
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val stores = it.message.deliveryStores

                if (it.status == 200 && stores != null) {
                    // Keeps the order of storeGuids and drops guids with no matching store; for
                    // guids [B, X] and stores [A, B] the result is [B]. An empty result still
                    // navigates.
                    val suggestedStores = storeGuids.mapNotNull { storeGuid -> stores.find { store -> store.guid == storeGuid } }

                    navigateAction.value = ReservationNavigateAction.NavigateToDelivery(suggestedStores, street)
                    return@subscribe
                }

                // Reached when the status is not 200 or the store list is null.
                view.showLoader(false)
                view.showError()
            }, {
                view.showLoader(false)
                view.showError()
            }))
    }
}
