/*
 * Contract for the smart cart screen. The view model pushes the products, loader, empty and error
 * states to an attached View, and takes load, add, remove and details requests from it.
 */
package foodie.smartcart.productslist

import foodie.smartcart.productslist.viewmodel.SmartCartItem

interface SmartCartProductsListInterface {
    interface View {
        fun showProducts(products: List<SmartCartItem>)
        fun showLoader(show: Boolean)
        fun showError()
        fun showEmptyView(show: Boolean)
    }

    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        fun loadSmartCart()
        fun add(item: SmartCartItem)
        fun remove(item: SmartCartItem)
        fun openProductDetails(item: SmartCartItem)
    }
}
