/*
 * Contract in which the view model activates a saved list or adds its items to the cart, and the
 * view reports success or errors.
 */
package foodie.cart

interface CartPreviewInterface {

    interface View : LoadingInterface {
        fun onActivateSavedShoppingList()
        fun showError(errorString: String)
    }

    interface ViewModel {
        fun attachView(view: View)
        fun detachView()
        fun activateSavedShoppingList(cartGuid: String)
        fun addItemsToCart(cartGuid: String)
    }
}
