/*
 * Defines the contract between the cart screen and its view model. The view model is attached to a
 * view and receives user actions such as checking items, sharing, saving or clearing the list, and
 * refreshing. It pushes results back through the view's render, error and theme callbacks.
 */
package foodie.cart

import foodie.apiresponses.cart.CartResponse
import foodie.apiresponses.order.Order

interface CartInterface {

    interface ViewModel {
        fun attachView(view: CartInterface.View)
        fun detachView()

        fun getShoppingList()
        fun checkAllCartItems(isChecked: Boolean)
        fun checkAllShoppingListItems(isChecked: Boolean)
        fun shareShoppingList(
                sharingOptionText: String, userEmail: String
        )

        fun checkOrderInfo()
        fun saveShoppingList(shoppingListName: String)
        fun clearShoppingList()
        fun clearBoughtShoppingListItems()

        fun initialRefresh()
        fun refresh()
        fun openSignInView(extraInfo: String? = null)
    }

    interface View : LoadingInterface {
        fun renderShoppingList(cartResponse: CartResponse?)
        fun renderOrderInfo(order: Order?)
        fun renderEmptyList()
        fun showError()
        fun dismissSharingOptionsDialog()
        fun setButtonsTheme()
    }
}
