package foodie.checkout.deliveryMethodSelection

import foodie.checkout.FoodieDeliveryMethod

/**
 * Keeps no selection of its own. The state lives only in the view's checkoutState, and attachView
 * must run before handleClick.
 */
class DeliveryMethodViewModel: DeliveryMethodInterface.ViewModel {

    // view to give some love back from the results
    lateinit var view: DeliveryMethodInterface.View

    // set the view for further functions of this view model
    override fun attachView(view: DeliveryMethodInterface.View) {
        this.view = view
    }

    // nothing to release
    override fun detachView() {
    }


    // update the view and the state for the selected @param deliveryMethod
    override fun handleClick(deliveryMethod: FoodieDeliveryMethod) {
        // update the view
        if (deliveryMethod == FoodieDeliveryMethod.CLICK_AND_COLLECT) {
            // The second call decides the final colours. Both calls of each pair agree, so the
            // order inside a pair does not change the result.
            view.showDeliverySelected(false)
            view.showCCSelected(true)
        } else {
            view.showDeliverySelected(true)
            view.showCCSelected(false)
        }

        // update the state's datas
        view.updateAndEmitStateId(deliveryMethod.id)

        // all done, the parent view becomes responsible for the further handling of the state
    }

}
