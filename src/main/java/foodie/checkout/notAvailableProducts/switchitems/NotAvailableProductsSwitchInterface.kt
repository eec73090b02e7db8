/*
 * The switch screen and its view model talk through this contract: the view attaches itself,
 * requests alternatives, and receives loader, list or error callbacks.
 */
package foodie.checkout.notAvailableProducts.switchitems

import foodie.apiresponses.cart.ShoppingItem

interface NotAvailableProductsSwitchInterface {

    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        fun loadAlternatives(shoppingItem: ShoppingItem)
    }

    interface View {
        fun showAlternatives(alternatives: List<ShoppingItem>)
        fun showLoader(show: Boolean)
        fun showError(error: String)
    }
}
