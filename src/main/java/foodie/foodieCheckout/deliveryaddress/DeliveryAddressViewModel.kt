/*
 * Loads the user's delivery addresses on start and tells the attached view whether to list them or
 * show the address form. attachView must come first because view is lateinit. detachView clears
 * pending requests without disposing the container, so the model can start again.
 */
package foodie.foodieCheckout.deliveryaddress

import foodie.api.FoodieApiInterface
import foodie.apiresponses.user.DeliveryAddress
import foodie.apiresponses.user.Profile
import foodie.util.RetryWithDelayObservable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class DeliveryAddressViewModel(private val foodieApiUtil: FoodieApiInterface,
                               private val profile: Profile) : DeliveryAddressInterface.ViewModel {

	private val subscription = CompositeDisposable()
	lateinit var view: DeliveryAddressInterface.View

	override fun attachView(view: DeliveryAddressInterface.View) {
		this.view = view
	}

	override fun detachView() {
		subscription.clear()
	}

	override fun start() {
		view.showLoader(true)
		getDeliveryAddresses({ deliveryAddresses ->
			view.showLoader(false)
			if (deliveryAddresses.isEmpty()) view.showDeliveryAddressForm(profile)
			else {
				// Listed addresses need an available store and a company flag that matches the
				// profile. For example, a business user with a company and a private address, both
				// with stores, sees only the company one.
				val addressesWithAvailableStores =
					deliveryAddresses.filter { it.availableStoreIds.isNotEmpty() }

				val addresses = addressesWithAvailableStores.filter { address ->
					profile.isBusinessUser == address.isCompanyCustomer
				}
				// When filtering leaves nothing, the form gets the full unfiltered list.
				if (addresses.isNotEmpty()) view.showAddresses(addresses)
				else view.showDeliveryAddressForm(deliveryAddresses)
			}
		}, { error ->
			view.showLoader(false)
			view.showError(error)
		})
	}

	override fun handleAddNewAddressButtonClick() {
		view.showDeliveryAddressForm(profile)
	}

	private fun getDeliveryAddresses(onSuccess: (List<DeliveryAddress>) -> Unit, onError: (String) -> Unit) {
		subscription.add(foodieApiUtil.getUserDeliveryAddresses()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.retryWhen(RetryWithDelayObservable(3, 3000))
				.subscribe({ result ->
					if (result.status == 200)
						// A non-200 status is reported through onError with the server's error
						// text, the same way as a stream error.
						onSuccess(result.message.addresses)
					else
						onError(result.message.error)
				}, { error ->
					onError(error.message ?: error.toString())
				}))
	}
}
