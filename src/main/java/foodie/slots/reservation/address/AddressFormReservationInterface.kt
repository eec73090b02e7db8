/*
 * Defines the contract between the address form and its view model. Raw field values go in through
 * checkAddress. Results come back through the View callbacks or the navigateAction event.
 * attachView must be called before checkAddress.
 */
package foodie.slots.reservation.address

import foodie.slots.reservation.ReservationNavigateAction
import foodie.util.SingleLiveEvent

interface AddressFormReservationInterface {
    interface View {
        fun showLoader(show: Boolean)
        fun showError()

        fun onDeliveryUnavailable()
        fun updateCity(city: String)
    }

    interface ViewModel {
        val navigateAction: SingleLiveEvent<ReservationNavigateAction>

        fun attachView(view: View)
        fun checkAddress(street: String?, apartment: String?, zipCode: String?, city: String?)

        fun detachView()
    }
}
