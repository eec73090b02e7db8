package foodie.checkout.deliveryStoreSelection

import foodie.apiresponses.store.Place
import foodie.checkout.FoodieCheckoutState

/**
 * Contract for the store selection step. The view model loads stores for the state's address and
 * reports the result back through View.
 */
interface DeliveryStoreSelectionInterface {

    /**
     * View linked to its view model
     */
    interface View {

        // show an error
        fun showError(error: String)

        /**
         * The shown implementation appends to the list it already has rather than replacing it.
         */
        fun showDeliveryStores(stores: List<Place>)

        fun showLoader(show: Boolean)
    }


    /**
     * View Model i.e. acting as middle man with help from the operators
     */
    interface ViewModel {
        // set the view for further functions of this view model
        fun attachView(view: View)

        // unsubscribe and remove view as well as interface registration
        fun detachView()

        // get the delivery stores based on the @param state address
        fun getDeliveryStoresForAddress(state: FoodieCheckoutState)

        // remove reservation data
        fun removeReservation()
    }
}
