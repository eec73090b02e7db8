/*
 * Holds the logic behind the unavailable-products screen: it keeps the checkout state, tells the
 * attached View what to draw and handles removals. A removal edits the state's unavailable list in
 * place. It then deletes the cart entry in the background while the main checkout view model is
 * paused, and either exits checkout or updates the view. attachView must be called before any
 * other method, since view is lateinit.
 */
package foodie.checkout.notAvailableProducts

import android.content.Context

import foodie.apiresponses.cart.ShoppingItem
import foodie.cart.CartUtil
import foodie.checkout.FoodieCheckoutMainInterface
import foodie.checkout.FoodieCheckoutState
import foodie.stores.PlaceDataUtil
import foodie.util.LocationUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class NotAvailableProductsViewModel (
        private val context          : Context,
        private var state            : FoodieCheckoutState,
        private val placeDataUtil    : PlaceDataUtil,
        private val locationUtil     : LocationUtil,
        private val mainViewModel: FoodieCheckoutMainInterface.ViewModel
)
        : NotAvailableProductsInterface.ViewModel
{
    lateinit var view        : NotAvailableProductsInterface.View

    private val subscription : CompositeDisposable = CompositeDisposable()

    override fun attachView(view : NotAvailableProductsInterface.View)
    {
        this.view = view
    }

    override fun detachView()
    {
        // Disposes any cart removal still running, so its callbacks no longer fire.
        subscription.clear()
    }

    override fun removeUnavailableItem(item : ShoppingItem)
    {
        // If the list is null or the item is not in it, nothing happens, so a repeated tap on the
        // same item does nothing.
        if (state.notAvailableProducts?.remove(item) != true) return

        // Stays paused until the cart call finishes, whether it succeeds or fails.
        mainViewModel.pause(true)

        subscription.add(CartUtil.remove(context, item.entry)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                { _ ->
                    mainViewModel.pause(false)
                },
                { _ ->
                    mainViewModel.pause(false)
                }
        ))

        // Decided right away, without waiting for the cart call. For example, with unavailable [A]
        // and available [], removing A leaves both lists empty, so checkout exits. With available
        // [B], the view drops A and shows the all-available text.
        if (state.notAvailableProducts.isNullOrEmpty() && state.availableProducts.isNullOrEmpty())
        {
            mainViewModel.exit()
        }
        else
        {
            view.removeUnavailableItem(item)
            checkIfNoUnavailableItems()
        }
    }

    override fun switchUnavailableItem(item: ShoppingItem)
    {
        view.switchUnavailableItem(item)
    }

    override fun refresh(state: FoodieCheckoutState)
    {
        this.state = state

        checkIfNoUnavailableItems()
        showShoppingList()
    }

    override fun fetchSelectedStore()
    {
        val selectedStore = placeDataUtil.selectedPlace ?: return

        view.showSelectedStore(selectedStore, locationUtil.lastKnownLocation)
    }

    private fun showShoppingList()
    {
        // Null lists become empty, so the view always gets both sections.
        val notAvailableProductsList  = state.notAvailableProducts ?: emptyList()
        val availableProductsList     = state.availableProducts    ?: emptyList()

        view.showShoppingList(
                notAvailableProductsList,
                availableProductsList
        )
    }

    private fun checkIfNoUnavailableItems()
    {
        view.showAllItemsAvailableNotification(state.notAvailableProducts.isNullOrEmpty())
    }

}
