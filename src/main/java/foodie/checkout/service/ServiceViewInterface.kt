/*
 * Defines the view and view model contracts for loading pickup locations by terminal type and
 * postcode and showing them.
 */
package foodie.checkout.service

import foodie.apiresponses.checkout.PostiLocation

interface ServiceViewInterface {

    interface View {

        fun showPostiTerminalRecyclerView(data: List<PostiLocation>)
    }

    interface ViewModel {

        fun attachView(view: View)

        fun getPostiPickupLocation(terminalType: String, postcode: String)
    }
}
