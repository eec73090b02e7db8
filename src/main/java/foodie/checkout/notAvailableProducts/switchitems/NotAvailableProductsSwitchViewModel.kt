/*
 * Fetches alternatives for a cart entry on an IO thread and delivers them to the attached view on
 * the main thread. Each request is kept in a CompositeDisposable that detachView clears.
 */
package foodie.checkout.notAvailableProducts.switchitems

import foodie.api.FoodieApiInterface
import foodie.apiresponses.cart.ShoppingItem

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class NotAvailableProductsSwitchViewModel(private val foodieApi: FoodieApiInterface) : NotAvailableProductsSwitchInterface.ViewModel {

    private val subscription = CompositeDisposable()
    /**
     * Must be set through attachView before loadAlternatives delivers a result, or the access
     * throws.
     */
    lateinit var view: NotAvailableProductsSwitchInterface.View

    override fun attachView(view: NotAvailableProductsSwitchInterface.View) {
        this.view = view
    }

    override fun detachView() {
        // clear disposes pending requests but keeps the container usable, so a later
        // loadAlternatives still works.
        subscription.clear()
    }

    override fun loadAlternatives(shoppingItem: ShoppingItem) {
        subscription.add(
                foodieApi.getEntryAlternatives(shoppingItem.entry)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ alternatives ->
                            if (alternatives.status == 200) {
                                // Keeps only orderable entries and gives each one the original
                                // amount, so an item with amount 3 yields alternatives with amount
                                // 3.
                                val items = alternatives.message.entryList.filter { it.orderable }.map { it.createShoppingItem().apply { this.amount = shoppingItem.amount } }
                                view.showLoader(false)
                                view.showAlternatives(items)
                            } else {
                                view.showError("Network error!")
                            }
                        }, {
                            view.showError("Network error!")
                        })
        )
    }

}
