/*
 * Shows a full-screen dialog that lists unavailable shopping items and lets the user resolve each
 * one: remove it, swap it for another item through a separate activity, or proceed with everything
 * left after a warning dialog. The dialog only forwards row events, activity results and the
 * proceed action to the view model. The view model decides and calls back through the View
 * interface. The flow ends in proceed(), which hands the removal and addition lists to the
 * callback given to newInstance and then dismisses the dialog.
 */
package foodie.orderdetails.notavailable

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.cart.ShoppingItem
import foodie.checkout.notAvailableProducts.switchitems.NotAvailableProductsSwitchActivity
import foodie.checkout.notAvailableProducts.viewholders.NotAvailableProductViewHolder
import foodie.checkout.notAvailableProducts.warning.NotAvailableProductsWarningDialogFragment
import foodie.generics.GenericSectionAdapter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.Serializable

class NotAvailableProductsDialog : DialogFragment(), NotAvailableProductsDialogInterface.View {

    companion object {

        private const val ARG_PRODUCTS = "products"

        private const val SWITCH_UNAVAILABLE_ITEM_REQUEST_CODE = 100

        /**
         * The item list goes into the arguments bundle, but the callback is kept only in a field,
         * so a fragment the system recreates from its arguments has no callback set.
         */
        fun newInstance(unavailableProducts: List<ShoppingItem>,
                        proceedClicked: (order: List<ShoppingItem>, rePurchase: List<ShoppingItem>) -> Unit): NotAvailableProductsDialog {

            val args = Bundle().apply {
                // The cast throws ClassCastException unless the list's runtime class implements
                // Serializable, such as ArrayList.
                putSerializable(ARG_PRODUCTS, unavailableProducts as Serializable)
            }

            return NotAvailableProductsDialog()
                    .apply {
                        arguments = args
                        this.proceedClicked = proceedClicked
                    }
        }
    }

    private lateinit var proceedClicked: (order: List<ShoppingItem>, rePurchase: List<ShoppingItem>) -> Unit

    internal lateinit var viewModel: NotAvailableProductsDialogViewModel

    private val subscription = CompositeDisposable()

    private lateinit var adapter: GenericSectionAdapter<ShoppingItem>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Back presses and outside touches do not close the dialog, so it closes only through
        // proceed().
        isCancelable = false

        return inflater.inflate(R.layout.order_editing_not_available_items, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws if the arguments are missing, so the dialog must be built with newInstance().
        val products = arguments?.getSerializable(ARG_PRODUCTS) as List<ShoppingItem>?
                ?: throw NullPointerException("null cannot be cast to non-null type kotlin.collections.List<foodie.apiresponses.cart.ShoppingItem>")

        // The view model gets its own mutable copy, so removing entries never touches the list
        // stored in the arguments.
        viewModel = NotAvailableProductsDialogViewModel(products.toMutableList())

        initRecycleView()

        requireView().findViewById<AppCompatButton>(R.id.proceed).setOnClickListener {

            // The lambda given to the warning dialog calls viewModel.proceed(), which counts every
            // remaining item as removed.
            NotAvailableProductsWarningDialogFragment.newInstance { viewModel.proceed() }
                    .show(childFragmentManager, NotAvailableProductsWarningDialogFragment::class.java.simpleName)
        }

        // Must come after initRecycleView(), because attachView calls showList, and showList needs
        // the lateinit adapter.
        viewModel.attachView(this)
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart because the dialog window exists by then, and it makes the dialog fill
        // the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Cancelled or unrelated results go to super, so the item stays in the list.
        if (requestCode == SWITCH_UNAVAILABLE_ITEM_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            // These extra keys must match the key used in switchUnavailableItem and the key the
            // switch activity returns.
            val unavailableItem = data?.getSerializableExtra("original_shopping_item") as ShoppingItem?
            val switchItem = data?.getSerializableExtra("switch_shopping_item") as ShoppingItem?

            if (unavailableItem != null && switchItem != null) {
                viewModel.notifyUnavailableItemSwitched(unavailableItem, switchItem)
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun showList(notAvailableItems: List<ShoppingItem>) {
        // The adapter takes a list of sections, so the items are wrapped as the single section 0.
        adapter.setItems(listOf(notAvailableItems))
        adapter.notifyDataSetChanged()
    }

    override fun removeUnavailableItem(item: ShoppingItem) {
        // 0 is the only section index the adapter accepts.
        adapter.removeItem(item, 0)
    }

    override fun switchUnavailableItem(item: ShoppingItem) {
        // Started from the fragment so the result returns to this fragment's onActivityResult.
        startActivityForResult(
                Intent(context, NotAvailableProductsSwitchActivity::class.java)
                        .putExtra("original_shopping_item", item),
                SWITCH_UNAVAILABLE_ITEM_REQUEST_CODE)
    }

    override fun proceed(itemsToRemove: List<ShoppingItem>, itemsToAdd: List<ShoppingItem>) {
        // Skips the callback when it was never set, then dismisses either way.
        if (::proceedClicked.isInitialized) proceedClicked.invoke(itemsToRemove, itemsToAdd)
        dismiss()
    }

    private fun initRecycleView() {

        // Single-section adapter: every section index other than 0 throws.
        adapter = object : GenericSectionAdapter<ShoppingItem>() {

            override fun getViewHolder(view: View, section: Int): RecyclerView.ViewHolder {
                return when (section) {
                    0 -> {
                        NotAvailableProductViewHolder(view)
                    }
                    else -> throw IllegalArgumentException("Section must be 0.")
                }
            }

            override fun getLayoutId(section: Int): Int {

                return when (section) {
                    0 -> R.layout.foodie_checkout_not_available_list_item
                    else -> throw IllegalArgumentException("Section must be 0.")
                }
            }

            override fun getHeader(section: Int): String {
                return when (section) {
                    0 -> resources.getString(R.string.not_available_products_header)
                    else -> throw IllegalArgumentException("Section must be 0.")
                }
            }
        }

        requireView().findViewById<RecyclerView>(R.id.notAvailableItemsRv)
                .layoutManager = LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(R.id.notAvailableItemsRv)
                .adapter = adapter

        // Event type 0 switches an item, type 1 removes it
        subscription.add(adapter.events
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event ->
                    when (event.type) {
                        // Event handlers run on the main thread through observeOn, because the
                        // view model calls straight back into the view and adapter.
                        0 -> viewModel.switchUnavailableItem(event.item)
                        1 -> viewModel.removeUnavailableItem(event.item)
                        else -> throw IllegalArgumentException("There is no such event type!")
                    }
                })
    }

}
