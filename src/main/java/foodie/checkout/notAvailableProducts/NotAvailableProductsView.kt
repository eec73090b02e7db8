/*
 * Shows the checkout step that lists unavailable and available cart items in two sections, with
 * the selected store and an info line. The view builds its own view model, attaches itself to it
 * in init and forwards refresh calls to it. The view model decides what to draw and calls back
 * through the View methods. Taps in the unavailable section arrive as adapter events and go to the
 * view model, which edits the shared checkout state. After a removal, the state is pushed to the
 * replaying observer.
 */
package foodie.checkout.notAvailableProducts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.store.Place
import foodie.checkout.FoodieCheckoutMainInterface
import foodie.checkout.FoodieCheckoutState
import foodie.checkout.FoodieCheckoutViewInterface
import foodie.checkout.notAvailableProducts.switchitems.NotAvailableProductsSwitchActivity
import foodie.checkout.notAvailableProducts.viewholders.NotAvailableProductViewHolder
import foodie.checkout.notAvailableProducts.viewholders.ProductViewHolder
import foodie.generics.GenericSectionAdapter
import foodie.stores.PlaceDataUtil
import foodie.util.LocationUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject

class NotAvailableProductsView(
        context      : Context,
    private var checkoutState: FoodieCheckoutState,
        mainViewModel: FoodieCheckoutMainInterface.ViewModel
) :
        LinearLayout(context),
        FoodieCheckoutViewInterface,
        NotAvailableProductsInterface.View
{

    companion object {
        /**
         * Identifies the result of the switch screen opened in switchUnavailableItem.
         */
        const val SWITCH_UNAVAILABLE_ITEM_REQUEST_CODE = 100
    }

    private lateinit var adapter : GenericSectionAdapter<ShoppingItem>

    // ReplaySubject buffers every emitted state and replays it to any later subscriber, so states
    // emitted before someone subscribes are not lost.
    override val observer: ReplaySubject<FoodieCheckoutState> = ReplaySubject.create()

    // Receives the same checkout state object as this view, so items the view model removes from
    // its lists are also gone from the state that emit() sends.
    private val viewModel = NotAvailableProductsViewModel(
            context,
            checkoutState,
            PlaceDataUtil(context),
            LocationUtil(context),
            mainViewModel
    )

    private val subscription: CompositeDisposable = CompositeDisposable()

    // Runs after the property initializers above, so subscription and viewModel already exist when
    // initRecycleView uses them. attachView must come before fetchSelectedStore because the view
    // model's view is lateinit. The lists appear only once refresh is called.
    init
    {
        inflate()
        initRecycleView()
        viewModel.attachView(this)
        viewModel.fetchSelectedStore()
    }

    // Keeps the local state in step with the view model's, so emit() sends the latest state.
    override fun refresh(checkoutState: FoodieCheckoutState)
    {
        this.checkoutState = checkoutState
        viewModel.refresh(checkoutState)
    }

    override fun inflate()
    {
        LayoutInflater.from(context).inflate(R.layout.foodie_checkout_not_available_items, this, true)
    }

    override fun emit()
    {
        observer.onNext(checkoutState)
    }

    override fun showShoppingList(notAvailableItems: List<ShoppingItem>, availableItems: List<ShoppingItem>)
    {
        adapter.setItems(listOf(notAvailableItems, availableItems))
    }

    override fun removeUnavailableItem(item: ShoppingItem)
    {
        // Section 0 holds the unavailable items. The emit that follows publishes the state the
        // view model has already trimmed.
        adapter.removeItem(item, 0)
        emit()
    }

    override fun switchUnavailableItem(item: ShoppingItem)
    {
        // The context must be an Activity, or the cast below throws ClassCastException. The item
        // is sent as the original_shopping_item extra.
        val intent = Intent(context, NotAvailableProductsSwitchActivity::class.java)
            .putExtra("original_shopping_item", item)
        (context as Activity).startActivityForResult(intent, SWITCH_UNAVAILABLE_ITEM_REQUEST_CODE)
    }

    override fun showSelectedStore(store: Place, userLocation: Location?)
    {
        findViewById<TextView>(R.id.storeTitle).text = store.name
        findViewById<TextView>(R.id.storeAddress).text = store.address
        findViewById<TextView>(R.id.location).text = store.getDistance(userLocation)
    }

    // available is true when no unavailable items are left, which selects the all-available text.
    override fun showAllItemsAvailableNotification(available: Boolean) {
        findViewById<TextView>(R.id.infoText).text = context.resources.getString(
                if (available) R.string.available_products_info_text else R.string.not_available_products_info_text
        )
    }

    private fun initRecycleView()
    {
        // Section 0 lists the unavailable items, section 1 the available ones
        adapter = object : GenericSectionAdapter<ShoppingItem>() {
            // Each of the three overrides maps a section index to its holder, layout or header,
            // and rejects any index other than 0 or 1.
            override fun getViewHolder(view: View, section: Int): RecyclerView.ViewHolder =
                    when (section)
                    {
                        0 -> NotAvailableProductViewHolder(view)
                        1 -> ProductViewHolder(view, false)
                        else -> throw IllegalArgumentException("Section must be between 0 and 1.")
                    }

            override fun getLayoutId(section: Int): Int =
                    when (section)
                    {
                        0 -> R.layout.foodie_checkout_not_available_list_item
                        1 -> R.layout.foodie_checkout_not_available_regular_list_item
                        else -> throw IllegalArgumentException("Section must be between 0 and 1.")
                    }

            override fun getHeader(section: Int): String =
                    when (section)
                    {
                        0 -> this@NotAvailableProductsView.resources.getString(R.string.not_available_products_header)
                        1 -> this@NotAvailableProductsView.resources.getString(R.string.available_products_header)
                        else -> throw IllegalArgumentException("Section must be between 0 and 1.")
                    }
        }
        findViewById<RecyclerView>(R.id.notAvailableItemsRv).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@NotAvailableProductsView.adapter

            // Events are handled on the main thread because the handlers end up updating views.
            // The disposable is kept in this view's CompositeDisposable.
            subscription.add(this@NotAvailableProductsView.adapter.events
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // Events from the available section are dropped, so only unavailable items
                        // can be switched or removed here.
                        if (it.section != 0)
                            return@subscribe

                        // Event type 0 requests a switch, type 1 a removal
                        when (it.type)
                        {
                            0 -> viewModel.switchUnavailableItem(it.item)
                            1 -> viewModel.removeUnavailableItem(it.item)

                            else -> throw IllegalArgumentException("There is no such event type!")
                        }
                    }
            )
        }
    }

}
