/*
 * Declares the contract for the unavailable-products checkout step. The view model reads and
 * updates the checkout state, then calls back into the View to draw the two item lists, the
 * selected store and the info text. The View passes the user's switch and remove actions to the
 * view model.
 */
package foodie.checkout.notAvailableProducts

import android.location.Location

import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.store.Place
import foodie.checkout.FoodieCheckoutState

interface NotAvailableProductsInterface {

    interface View {

        fun showShoppingList(notAvailableItems: List<ShoppingItem>, availableItems: List<ShoppingItem>)

        fun removeUnavailableItem(item: ShoppingItem)

        fun showSelectedStore(store: Place, userLocation: Location?)

        fun switchUnavailableItem(item: ShoppingItem)

        fun showAllItemsAvailableNotification(available: Boolean)
    }

    interface ViewModel {

        fun attachView(view: NotAvailableProductsInterface.View)

        fun detachView()

        fun fetchSelectedStore()

        fun refresh(state: FoodieCheckoutState)

        fun removeUnavailableItem(item: ShoppingItem)

        fun switchUnavailableItem(item: ShoppingItem)

    }

}
