/*
 * Contract for the contact-info screen: the view model receives its view via attachView, runs
 * address and profile loads, and reports back through the view's callbacks.
 */
package foodie.checkout.contactinfo

import foodie.apiresponses.user.DeliveryAddress
import foodie.apiresponses.user.Profile

interface ContactInfoInterface {

    interface ViewModel {
        fun attachView(view: View)
        fun getDeliveryAddresses()
        fun getUserProfile()
        fun detachView()
    }

    interface View {
        fun showAddresses(addresses: List<DeliveryAddress>)
        fun showLoader(show: Boolean)
        fun showError()
        fun renderContactForm(profile: Profile)
    }
}
