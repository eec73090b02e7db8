/*
 * Defines the contract between the dialog and its view model: the View shows and resolves items,
 * and the ViewModel receives user actions.
 */
package foodie.orderdetails.notavailable

import foodie.apiresponses.cart.ShoppingItem

interface NotAvailableProductsDialogInterface {

    interface View {

        fun showList(notAvailableItems: List<ShoppingItem>)

        fun removeUnavailableItem(item: ShoppingItem)

        fun switchUnavailableItem(item: ShoppingItem)

        /**
         * Delivers the final result: the original items to take out of the order and the
         * replacement items to add.
         */
        fun proceed(itemsToRemove: List<ShoppingItem>, itemsToAdd: List<ShoppingItem>)
    }

    interface ViewModel {

        fun attachView(view: NotAvailableProductsDialogInterface.View)

        fun removeUnavailableItem(item: ShoppingItem)

        fun switchUnavailableItem(item: ShoppingItem)

        fun notifyUnavailableItemSwitched(original: ShoppingItem, item: ShoppingItem)

        fun proceed()
    }
}
