/*
 * Defines the contract between the checkout screen and the object that drives it. View is the
 * passive side: it shows one step screen at a time, reports validation and loading errors, and
 * sets the next button's label and enabled state. ViewModel receives navigation and step actions,
 * each carrying the current FoodieCheckoutState, and calls back into whichever View is attached.
 */
package foodie.checkout

import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.foodieCheckout.Suggestion
import foodie.apiresponses.user.Profile

import org.json.JSONObject

interface FoodieCheckoutMainInterface {

  interface View {
    fun showLoader(show: Boolean)

    fun showOrderSummaryView()

    fun showDeliveryMethodView()

    fun showClickAndCollectLocations()

    fun showAddressSelection()

    fun showAddressSuggestionsView(suggestions: List<Suggestion>)

    fun showContactInfo()

    fun showStoreSelectionView()

    fun showSlotSelection()

    fun showOnlinePayment()

    fun showThankYouPage()

    fun showProductNotAvailableView()

    fun updateProductNotAvailableView()

    fun showProductNotAvailableWarning()

    fun contactInfoError()

    // errors
    fun invalidDeliveryAddressError(error: String?)

    /**
     * Error methods taking String? accept a missing message from the caller.
     */
    fun deliveryNotAvailableForAddressError(error: String?)

    fun noStoreSelectedError()

    fun slotNotSelectedError()

    fun noPickupLocationSelectedError()

    fun noDeliveryMethodSelectedError()

    fun unableToLoadProfileError()

    fun showErrorMessage(message: String)

    // other
    fun exitCheckout()

    fun errorAndFinish()

    fun clearViews()

    fun updateState(newState: FoodieCheckoutState)

    fun setNextButtonText(text: String)

    fun enableNextButton()

    fun disableNextButton()
  }

  interface ViewModel {

    fun pause(pause: Boolean)

    /**
     * attachView and detachView bracket the period in which the view model has a View to call back
     * into.
     */
    fun attachView(view: FoodieCheckoutMainInterface.View)

    fun detachView()

    fun start(checkoutState: FoodieCheckoutState)

    fun handleNavigationNext(state: FoodieCheckoutState)

    fun handleNavigationPrevious(state: FoodieCheckoutState)

    fun moveToOrderSummary(state: FoodieCheckoutState)

    fun moveToNotAvailableProductsView(state: FoodieCheckoutState)

    fun moveToStoreSelectionView(state: FoodieCheckoutState)

    fun moveToSlotSelectionView(state: FoodieCheckoutState)

    fun forceMoveToSlotSelectionView(state: FoodieCheckoutState)

    fun checkAddress(state: FoodieCheckoutState)

    fun addDeliveryAddress(state: FoodieCheckoutState)

    fun addHomeDeliveryAddress(state: FoodieCheckoutState)

    fun changeStoreAndCreateNewOrder(state: FoodieCheckoutState)

    fun newOrder(state: FoodieCheckoutState)

    fun orderCheckout(state: FoodieCheckoutState)

    fun moveToThankYouPage(state: FoodieCheckoutState)

    /**
     * The nullable return lets an implementation report that no address JSON could be built from
     * the given state.
     */
    fun createAddressJson(state: FoodieCheckoutState): JSONObject?

    fun enableNextButton(checked: Boolean)

    fun moveToPaymentView(state: FoodieCheckoutState)

    fun switchUnavailableItem(originalItem: ShoppingItem, switchItem: ShoppingItem, state: FoodieCheckoutState)

    /**
     * Completion is reported through the callback with the loaded Profile rather than through a
     * return value, so the work can finish asynchronously.
     */
    fun initializePrerequisites(done: (profile: Profile) -> Unit)

    fun refreshCachedOrderList()

    fun exit()
  }
}
