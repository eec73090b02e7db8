/*
 * Shows the shopping list in picking mode: a header with the bought/total count, total price, an
 * all-bought checkbox and the current sort label, then the items, rendered by the parent's
 * renderShoppingListItems with the PICKING type. renderShoppingList drives each render: header,
 * sort label, visibility, items, then button listeners and updateView. Picking a sort option in
 * the popup stores its key in shared preferences, reloads the cart off the main thread and
 * publishes any response with a message on RxBus. The SORT_BY keys link the popup handlers to
 * updateSortType, which turns the stored key back into a label.
 */
package foodie.shoppinglist

import android.os.Build
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.transition.TransitionManager

import com.lordalio.Foodie.R

import foodie.apiresponses.cart.CartResponse
import foodie.util.FoodieImageUtil
import foodie.util.PriceUtil
import foodie.util.RxBus
import foodie.util.SharedPrefsUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.cart_sort_popup.view.*
import kotlinx.android.synthetic.main.shopping_list_picking.*

class ShoppingListFragment : CartFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.shopping_list_picking, container, false)

    override fun renderEmptyList() {
        showShoppingList(false)
    }

    override fun renderAgeWarning(cartResponse: CartResponse) { // todo nothing atm
    }

    override fun renderShoppingList(cartResponse: CartResponse?) {
        // The response must be non-null here; a null throws at the !! before anything is drawn.
        updatePickingHeader(cartResponse!!)
        updateSortType()
        showShoppingList(true)
        renderShoppingListItems(cartResponse, CartAdapter.Companion.TYPE.PICKING)

        // Listeners are set again on every render, so each click handler uses the latest response.
        shoppingListOverflow.setOnClickListener { showShoppingListOverflow(shoppingListOverflow, cartResponse) }
        shoppingListOverflow.setImageDrawable(FoodieImageUtil.getTextColorTintedImage(context!!, R.drawable.ic_action_overflow))
        sortCartButton.setOnClickListener { launchCartSortMenu(sortCartButton) }
        checkoutShoppingList.setOnClickListener { invokeCheckout() }
        saveShoppingList.setOnClickListener { saveShoppingList() }
        updateView()
    }

    private fun updatePickingHeader(cartResponse: CartResponse) {
        // Counts the items flagged bought and compares them with numItems; for example 3 bought of
        // 5 shows "3/5 kerätty" and leaves the checkbox unchecked.
        val nOfBoughtItems = cartResponse.message.shoppingList.shoppingListItems.count { it.bought }
        cartNumOfItems.text = "$nOfBoughtItems/${cartResponse.message.shoppingList.numItems} kerätty"
        cartTotalPrice.text = PriceUtil.getDisplayableTotalPrice(cartResponse.message.shoppingList)
        // The listener is removed before isChecked is set, so this change made in code does not
        // call checkboxClickListener and mark every item; it is attached again just after.
        shoppingCheckBox.setOnCheckedChangeListener(null)
        shoppingCheckBox.isChecked = nOfBoughtItems == cartResponse.message.shoppingList.numItems
        // The cast requires the list's adapter to be a CartAdapter, otherwise it throws
        // ClassCastException.
        shoppingCheckBox.setOnCheckedChangeListener { _, isChecked ->
            (shoppingListRview.adapter as CartAdapter).apply { checkboxClickListener(isChecked, this) }
        }
        shoppingListHeaderIv.setImageDrawable(FoodieImageUtil.getTextColorTintedImage(context!!, R.drawable.ic_cart))
    }

    // Update current sort type text to Shoppinglist Header
    private fun updateSortType() {
        val sortingMethod = SharedPrefsUtil(context!!).getCartSorting()
        // With no stored sort key, or a key matching none of the constants, the label keeps its
        // current text.
        if (sortingMethod != null) {
            when (sortingMethod) {
                SORT_BY_PRICE_CHEAPEST -> sortTypeTv.text =
                    context!!.getString(R.string.shoppinglist_sort_price_ascending)
                SORT_BY_PRICE_EXPENSIVE -> sortTypeTv.text =
                    context!!.getString(R.string.shoppinglist_sort_price_descending)
                SORT_BY_AISLE -> sortTypeTv.text = context!!.getString(R.string.shoppinglist_sort_aisle)
                SORT_BY_ALPHABET -> sortTypeTv.text = context!!.getString(R.string.shoppinglist_sort_alphabet)
                SORT_BY_DATE -> sortTypeTv.text = context!!.getString(R.string.shoppinglist_sort_date)
                SORT_BY_RECIPE -> sortTypeTv.text = context!!.getString(R.string.shoppinglist_sort_recipe)
            }
        }
    }

    override fun checkboxClickListener(isChecked: Boolean, cartAdapter: CartAdapter) {
        // All items are set bought or not bought at once, so the whole list is refreshed rather
        // than single rows.
        viewModel.checkAllShoppingListItems(isChecked)
        cartAdapter.notifyDataSetChanged()
    }

    // region Sorting
    //launch the cart sort menu
    private fun launchCartSortMenu(parentView: View): Boolean {
        val popUpView = layoutInflater.inflate(R.layout.cart_sort_popup, null) // inflating popup layout cart_sort_popup.xml
        val popupWindow = PopupWindow(activity).apply {
            // The popup is half the display width less 30 pixels; a 1080-pixel display gives 510.
            width = (activity!!.windowManager.defaultDisplay.width / 2) - 30
            contentView = popUpView
        }
        // Elevation needs API 21 and the slide from the top needs API 23; older devices show the
        // popup without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) popupWindow.elevation = 10.0f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // slide transition from API 23 on
            popupWindow.apply {
                enterTransition = Slide().apply { slideEdge = Gravity.TOP }
                exitTransition = Slide().apply { slideEdge = Gravity.TOP }
            }
        }

        popupWindow.apply {
            // Being focusable and touchable outside lets a tap outside the popup close it.
            isOutsideTouchable = true
            isFocusable = true
        }
        val parent: ViewGroup = parentView.parent as ViewGroup
        TransitionManager.beginDelayedTransition(parent)
        popupWindow.showAsDropDown(parentView)

        // Sort actions.
        popUpView.sortByAisle.setOnClickListener { sortCart(SORT_BY_AISLE, popupWindow) }
        popUpView.sortByAlphabetical.setOnClickListener { sortCart(SORT_BY_ALPHABET, popupWindow) }
        popUpView.sortByDate.setOnClickListener { sortCart(SORT_BY_DATE, popupWindow) }
        popUpView.sortByRecipe.setOnClickListener { sortCart(SORT_BY_RECIPE, popupWindow) }
        popUpView.sortByPriceAscending.setOnClickListener { sortCart(SORT_BY_PRICE_CHEAPEST, popupWindow) }
        popUpView.sortByPriceDescending.setOnClickListener { sortCart(SORT_BY_PRICE_EXPENSIVE, popupWindow) }
        // The click listener in renderShoppingList ignores this result.
        return true
    }

    private fun sortCart(type: String, popupWindow: PopupWindow) {
        // The key is saved before reloading, so updateSortType shows the new label on the next
        // render.
        sharedPref.setCartSorting(type)
        // The cart loads on the io scheduler and the result arrives on the main thread; a response
        // without a message is not published, and errors are ignored by the empty handler.
        cartDataUtil.cartResponse
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.message != null) RxBus.publish(response)
            }, { })
        // The popup closes at once, without waiting for the reload.
        popupWindow.dismiss()
    }
    // endregion Sorting

    companion object {
        private const val ARG_ACTIVITY_MAIN_LAYOUT_ID: String = "mainLayoutId"

        fun newInstance(mainLayoutId: Int): CartFragment =
            ShoppingListFragment().apply {
                // The layout id is stored in the fragment's arguments under
                // ARG_ACTIVITY_MAIN_LAYOUT_ID.
                arguments = Bundle().apply { putSerializable(ARG_ACTIVITY_MAIN_LAYOUT_ID, mainLayoutId) }
            }

        /**
         * These values are saved in shared preferences and compared in updateSortType, so changing
         * one stops matching choices saved earlier.
         */
        private const val SORT_BY_PRICE_CHEAPEST = "sort_by_price_cheapest"
        private const val SORT_BY_PRICE_EXPENSIVE = "sort_by_price_expensive"
        private const val SORT_BY_AISLE = "sort_by_aisle"
        private const val SORT_BY_ALPHABET = "sort_by_alphabet"
        private const val SORT_BY_DATE = "sort_by_date"
        private const val SORT_BY_RECIPE = "sort_by_recipe"
    }
}
