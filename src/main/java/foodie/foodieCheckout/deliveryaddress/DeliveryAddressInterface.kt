/*
 * Defines the contract between the delivery address screen and its view model. The view model is
 * attached to a View and started, then drives it through loader, address list, form, error and
 * suggestion calls, while the view forwards the add-address click.
 */
package foodie.foodieCheckout.deliveryaddress

import androidx.annotation.StringRes
import foodie.apiresponses.foodieCheckout.Suggestion
import foodie.apiresponses.user.DeliveryAddress
import foodie.apiresponses.user.Profile

interface DeliveryAddressInterface {

    interface View {
        fun showLoader(show: Boolean)
        fun showDeliveryAddressForm(addresses: List<DeliveryAddress>)
        fun showDeliveryAddressForm(profile: Profile)
        fun showAddresses(addresses: List<DeliveryAddress>)
        fun showDeliveryAddressForm()
        fun showError(error: String)
        /**
         * Takes a string resource id so the view can localize the message, whereas showError
         * receives text that is already built.
         */
        fun showLocalizedError(@StringRes error: Int)
        fun showAddedAddressView()
        fun showAddressSuggestionsView(suggestions: List<Suggestion>)
    }

    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        fun start()
        fun handleAddNewAddressButtonClick()
    }
}
