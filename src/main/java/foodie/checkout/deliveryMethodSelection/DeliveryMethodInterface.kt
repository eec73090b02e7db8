package foodie.checkout.deliveryMethodSelection

import foodie.checkout.FoodieDeliveryMethod

/**
 * Contract for the delivery method step: the view model drives the view only through View, and the
 * view only forwards clicks to ViewModel.
 */
interface DeliveryMethodInterface {

    /**
     * View linked to its view model
     */
    interface View {
        // update the checkout state
        fun updateAndEmitStateId(id: Int)

        // update the view for the selected component
        fun showDeliverySelected(show: Boolean)

        // update the view for the selected component
        fun showCCSelected(show: Boolean)
    }

    /**
     * View Model i.e. acting as middle man with help from the operators
     */
    interface ViewModel {
        // set the view for further functions of this view model
        fun attachView(view: View)

        // unsubscribe and remove view as well as interface registration
        fun detachView()

        // handle the selection of the @param deliveryMethod
        fun handleClick(deliveryMethod: FoodieDeliveryMethod)
    }
}
