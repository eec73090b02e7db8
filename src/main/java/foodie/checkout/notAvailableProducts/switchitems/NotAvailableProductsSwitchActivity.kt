/*
 * Lets the user swap an unavailable cart item for one of its alternatives. onCreate builds a
 * two-section list, attaches itself to the view model and, when the intent carries a ShoppingItem,
 * asks the model to load alternatives. The model then calls back into showLoader, showAlternatives
 * or showError. Tapping an alternative closes the screen with RESULT_OK and both items as extras.
 */
package foodie.checkout.notAvailableProducts.switchitems

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.cart.ShoppingItem
import foodie.checkout.notAvailableProducts.viewholders.ProductViewHolder
import foodie.extensions.toViewVisibility
import foodie.generics.GenericSectionAdapter
import foodie.util.FoodieApiUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class NotAvailableProductsSwitchActivity : AppCompatActivity(), NotAvailableProductsSwitchInterface.View {

    companion object {
        /**
         * These keys are used both for the incoming item and for the returned pair, so the caller
         * reads the result with the same constants.
         */
        const val ORIGINAL_SHOPPING_ITEM_KEY = "original_shopping_item"
        const val SWITCH_SHOPPING_ITEM_KEY = "switch_shopping_item"
    }

    /**
     * Built lazily on its first use in onCreate, once the activity exists and can be passed to
     * FoodieApiUtil.
     */
    private val viewModel: NotAvailableProductsSwitchViewModel by lazy { NotAvailableProductsSwitchViewModel(FoodieApiUtil(this)) }
    private val subscription = CompositeDisposable()
    private lateinit var adapter: GenericSectionAdapter<ShoppingItem>

    /**
     * Set only when the intent holds a ShoppingItem. showAlternatives and the click handler read
     * it, and both run only after alternatives were requested for that item.
     */
    private lateinit var originalItem: ShoppingItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.foodie_checkout_switch_not_available_item)
        // The adapter must exist before any result reaches showAlternatives, which writes into it.
        initRecycleView()
        viewModel.attachView(this)
        val extras = this.intent.extras
        extras?.let {
            val shoppingItem = extras.getSerializable(ORIGINAL_SHOPPING_ITEM_KEY)
            if(shoppingItem != null && shoppingItem is ShoppingItem) {
                originalItem = shoppingItem
                viewModel.loadAlternatives(shoppingItem)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.detachView()
    }

    override fun showAlternatives(alternatives: List<ShoppingItem>) {
        // The no-alternatives message depends on whether the list is empty, while the original
        // item is still listed.
        findViewById<TextView>(R.id.noAlternativesText).visibility = alternatives.isEmpty().toViewVisibility()
        // Section 0 holds the original item and section 1 holds the alternatives, and the section
        // numbers handled below rely on this order.
        adapter.setItems(listOf(listOf(originalItem), alternatives))
    }

    override fun showLoader(show: Boolean) {
        findViewById<View>(R.id.progressLoader).visibility = show.toViewVisibility()
    }

    override fun showError(error: String) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show()
    }

    private fun initRecycleView() {

        adapter = object : GenericSectionAdapter<ShoppingItem>() {
            override fun getHeader(section: Int) = when(section){
                0 -> resources.getString(R.string.switch_not_available_product_original_header)
                1 -> resources.getString(R.string.switch_not_available_product_alternatives_header)
                else -> throw IllegalArgumentException("Section must be between 0 and 1.")
            }

            override fun getViewHolder(view: View, section: Int) = when(section){
                // The original row is built with clickable = false and the alternatives with true,
                // which matches the click handling below.
                0 -> ProductViewHolder(view, clickable = false)
                1 -> ProductViewHolder(view, clickable = true)
                else -> throw IllegalArgumentException("Section must be between 0 and 1.")
            }
            override fun getLayoutId(section: Int) = when(section){
                0 -> R.layout.foodie_checkout_not_available_regular_list_item
                1 -> R.layout.foodie_checkout_not_available_regular_list_item
                else -> throw IllegalArgumentException("Section must be between 0 and 1.")
            }
        }

        findViewById<RecyclerView>(R.id.switchNotAvailableItemsRv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.switchNotAvailableItemsRv).adapter = adapter

        subscription.add(adapter.events
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Only picking an alternative returns a result
                    when(it.section){
                        1 -> {
                            // Returns both the original item and the tapped alternative under the
                            // two keys, then finish closes the screen.
                            val intent = Intent().putExtra(ORIGINAL_SHOPPING_ITEM_KEY, originalItem).putExtra(SWITCH_SHOPPING_ITEM_KEY, it.item)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }
                })
    }
}
