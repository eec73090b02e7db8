/*
 * Tracks unresolved unavailable items and builds up the removal and addition lists. Each removal
 * or switch takes an item out of the pending list, and once that list is empty view.proceed fires
 * on its own. attachView must be called first, because view is lateinit.
 */
package foodie.orderdetails.notavailable

import foodie.apiresponses.cart.ShoppingItem

class NotAvailableProductsDialogViewModel(private val notAvailableProducts: MutableList<ShoppingItem>) : NotAvailableProductsDialogInterface.ViewModel {

    private lateinit var view: NotAvailableProductsDialogInterface.View

    private val itemsToAdd: MutableList<ShoppingItem> = mutableListOf()
    private val itemsToRemove: MutableList<ShoppingItem> = mutableListOf()


    override fun attachView(view: NotAvailableProductsDialogInterface.View) {
        this.view = view
        this.view.showList(notAvailableProducts)
    }

    override fun removeUnavailableItem(item: ShoppingItem) {

        // An item that is no longer pending is ignored, which covers repeated events for the same
        // row.
        if (!notAvailableProducts.remove(item)) {
            return
        }

        itemsToRemove.add(item)

        if (notAvailableProducts.isEmpty()) {
            view.proceed(itemsToRemove, itemsToAdd)
        } else {
            view.removeUnavailableItem(item)
        }
    }

    override fun switchUnavailableItem(item: ShoppingItem) {
        view.switchUnavailableItem(item)
    }

    override fun notifyUnavailableItemSwitched(original: ShoppingItem, item: ShoppingItem) {

        if (!notAvailableProducts.remove(original)) {
            return
        }

        itemsToRemove.add(original)
        itemsToAdd.add(item)

        if (notAvailableProducts.isEmpty()) {
            view.proceed(itemsToRemove, itemsToAdd)
        } else {
            view.removeUnavailableItem(original)
        }
    }

    override fun proceed() {

        // Every still-pending item counts as removed. For example, with one item switched earlier
        // and two pending, the removal list holds three items.
        itemsToRemove.addAll(notAvailableProducts)

        view.proceed(itemsToRemove, itemsToAdd)
    }
}
