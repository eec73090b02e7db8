/*
 * Binds a list of ShoppingItem records to RecyclerView rows in one of two modes chosen by TYPE. In
 * PICKING, tapping a row toggles its bought state. In ORDER, tapping opens product details and
 * each row can show an allow-replace checkbox. bind first resets every view a recycled row may
 * have changed, then takes one of two paths: rows with an entry get a category header, image, name
 * and price, note, restriction icons and listeners, and rows without one are drawn as checklist
 * items. Removal, notes, allow-replace and bought changes are written through CartUtil, and one
 * shared CartAdapterViewModel is attached to the holder being bound before its restrictions are
 * set up.
 */
package foodie.shoppinglist

import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.os.Build
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.app.ActivityOptionsCompat
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso

import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.entry.Entry
import foodie.cart.CartDataUtil
import foodie.cart.CartUtil
import foodie.productdetails.ProductDetailActivity
import foodie.util.PriceUtil
import foodie.util.RxBus
import foodie.util.SharedPrefsUtil
import foodie.util.StoreUtil
import foodie.util.Util
import foodie.util.inflate

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import jp.wasabeef.picasso.transformations.GrayscaleTransformation

/**
 * shoppingList is indexed by adapter position, and category headers compare each row with the row
 * before it in this same list, so the list's order decides which headers appear.
 */
class CartAdapter(val context: Context,
                  val shoppingList: List<ShoppingItem>,
                  val type: Companion.TYPE) :
        RecyclerView.Adapter<CartAdapter.ShoppingListViewHolder>()

{

    /**
     * A single view model serves every holder; bind attaches the current holder to it just before
     * setupRestrictionsBlock runs for that row, so the restriction callbacks land on the row being
     * bound at that moment.
     */
    protected var viewModel : CartAdapterViewModel = CartAdapterViewModel()

    companion object {
        // The mode changes three things: the category text (aisle for ORDER), what
        // itemCheckedVisibility draws (the replace checkbox for ORDER, strike-through and
        // grayscale otherwise) and the row tap (PICKING toggles bought, ORDER opens product
        // details).
        enum class TYPE { PICKING, ORDER }
    }

    /**
     * Stops at the first item whose allowReplace is false and returns false; an empty list gives
     * true because the loop never runs.
     */
    private val isAllAllowReplace : Boolean get() {
        for (s in shoppingList) {
            s.let {
                if (!it.allowReplace) return false
            }
        }
        return true
    }

    /**
     * Every row inflates the same layout for both product and checklist items, so bind has to undo
     * whatever the other kind of row may have changed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShoppingListViewHolder =
            ShoppingListViewHolder(parent.inflate(R.layout.shopping_list_entry_row))

    override fun onBindViewHolder(holder: ShoppingListViewHolder, position: Int) =
            holder.bind(shoppingList, position)

    override fun getItemCount(): Int = shoppingList.size

    /**
     * Inner, so the holder can read the adapter's context, type, viewModel and shoppingList; the
     * last is needed to look at the previous row's category.
     */
    inner class ShoppingListViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView), CartAdapterInterface.View {

        /**
         * The view model is attached first because setupRestrictionsBlock further down reports
         * back to whichever view is attached.
         */
        fun bind(shoppingList: List<ShoppingItem>, position: Int) {
            viewModel.attachView(this)
            val item = shoppingList[position]
            // A reused row may still carry a checklist item's or an unavailable product's changes,
            // so those parts are first put back as the layout has them.
            itemView.findViewById<ImageView>(R.id.entryImage).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.productName).setPadding(0,0,0,0)
            itemView.findViewById<LinearLayout>(R.id.noteView).setPadding(0,0,0,0)
            itemView.findViewById<TextView>(R.id.productSubName).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.productSubName).setTextColor(itemView.resources.getColor(R.color.gray))
            itemView.findViewById<TextView>(R.id.productQuantity).visibility = View.VISIBLE
            itemView.findViewById<LinearLayout>(R.id.entryDetailsLayout).background = null
            itemView.findViewById<LinearLayout>(R.id.productPriceContainer).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.productPrice).text = ""
            itemView.findViewById<TextView>(R.id.productCompPrice).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.actionsMenuContainer).visibility = View.VISIBLE
            // Checklist rows set no row click listener, so without this a reused row would keep
            // the tap action of the product it showed before.
            itemView.setOnClickListener(null)
            // A null entry marks a checklist item that has only userItem and notes; the entry path
            // would dereference entry throughout.
            if (item.entry != null) {
                renderCategoryTitle(itemView, item, position)
                renderProductImage(itemView, item, false)
                renderNameAndPriceFields(itemView, item)
                renderNote(itemView, item)
                viewModel.setupRestrictionsBlock(item.entry,type)
                itemCheckedVisibility(itemView,item)
                initOnclickListeners(itemView, item)

            } else {
                setupCustomProductView(itemView,item)
            }

        }

        /**
         * The image is hidden, so name and note get 12 dp of left padding (converted to pixels for
         * this display) in its place. No row click or quantity listener is set here, only the
         * overflow menu for checklist items.
         */
        private fun setupCustomProductView(itemView: View, shoppingItem: ShoppingItem) {

            renderCustomCategoryTitle(itemView,position)
            itemView.findViewById<ImageView>(R.id.entryImage).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.productName).text = shoppingItem.userItem?.name
            val valuePixels = Util.convertDpToPixel(12f, itemView.context).toInt()
            itemView.findViewById<TextView>(R.id.productName).setPadding(valuePixels,0,0,0)
            itemView.findViewById<LinearLayout>(R.id.noteView).setPadding(valuePixels,0,0,0)
            itemView.findViewById<TextView>(R.id.productSubName).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.productQuantity).visibility = View.GONE

            renderNote(itemView,shoppingItem)
            itemView.findViewById<LinearLayout>(R.id.actionsMenuContainer).setOnClickListener {
                showCustomItemOverflow(itemView, shoppingItem)
            }

        }

        /**
         * Only the first note is shown. The note view is hidden when notes is null, when the list
         * is empty, or when the first note's text is null or empty; for example, notes = [note
         * with text ""] hides it.
         */
        private fun renderNote(itemView: View, shoppingItem: ShoppingItem) {
            shoppingItem.notes?.let {
                if (it.isNotEmpty() && it[0]?.notes.isNullOrEmpty().not()){
                    itemView.findViewById<LinearLayout>(R.id.noteView).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.noteField).text = shoppingItem.notes?.get(0)?.notes
                }
                else {
                    itemView.findViewById<LinearLayout>(R.id.noteView).visibility = View.GONE

                }
            } ?: run {
                itemView.findViewById<LinearLayout>(R.id.noteView).visibility = View.GONE
            }
        }

        /**
         * Each listener captures the item bound now, so the whole set is replaced on every bind
         * and a reused row never acts on an earlier item.
         */
        private fun initOnclickListeners(itemView: View, shoppingItem: ShoppingItem)
        {
            itemView.setOnClickListener {
                productClickListener(shoppingItem,itemView)
            }
            itemView.findViewById<TextView>(R.id.productQuantity).setOnClickListener {
                AmountPickerDialog().show(context, shoppingItem)
            }
            itemView.findViewById<LinearLayout>(R.id.actionsMenuContainer).setOnClickListener {
                showProductOverflow(itemView, shoppingItem)
            }

            // In bind this runs after itemCheckedVisibility, so it replaces the listener that
            // method may have attached; both versions write the same item.
            itemView.findViewById<CheckBox>(R.id.allowReplaceCheck).setOnCheckedChangeListener { buttonView, isChecked ->
                setAllowCheckStatus(buttonView.isChecked, shoppingItem)
            }
        }

        /**
         * The in-memory item is updated before CartUtil is called, so the adapter's list and the
         * stored cart agree without reloading.
         */
        private fun setAllowCheckStatus(checkedItem: Boolean, shoppingItem: ShoppingItem) {
            shoppingItem.allowReplace = checkedItem
            CartUtil.updateAllowReplace(context,shoppingItem)
        }

        private fun renderNameAndPriceFields(itemView: View, shoppingItem: ShoppingItem)
        {
            itemView.findViewById<TextView>(R.id.productName).text =
                    shoppingItem.entry.displayName
            // A product counts as unavailable only when it is out of selection and its price is
            // not above zero. For example, inSelection false with price 0.0 takes the unavailable
            // view, while inSelection false with price 2.5 is drawn normally.
            if (!shoppingItem.entry.inSelection && !(shoppingItem.entry.price > 0.0))
                renderItemNotAvailableView(itemView, shoppingItem)
            else {
                itemView.findViewById<TextView>(R.id.productSubName).text =
                        shoppingItem.entry.subname
                itemView.findViewById<TextView>(R.id.productPrice).text =
                        PriceUtil.getDisplayableCartPrice(shoppingItem)
                itemView.findViewById<TextView>(R.id.productCompPrice).text =
                        PriceUtil.getDisplayableCompPrice(shoppingItem.entry)

                // productCompPrice was set GONE during the reset in bind, so only products whose
                // class is not "package" show it again.
                if (!shoppingItem.entry.productClass.equals("package")) {
                    itemView.findViewById<TextView>(R.id.productCompPrice).visibility =
                            View.VISIBLE
                }
                // Measured products keep their fractional amount, and all others are truncated to
                // a whole number. For example, an amount of 2.0 shows "2" for a normal product,
                // while a measured 1.5 shows "1.5".
                if (!shoppingItem.entry.productClass.equals("measured")) {
                    itemView.findViewById<TextView>(R.id.productQuantity).text =
                            shoppingItem.amount.toInt().toString()
                } else {
                    itemView.findViewById<TextView>(R.id.productQuantity).text =
                            shoppingItem.amount.toString()
                }
            }
        }

        /**
         * Everything changed here (border, sub-name colour and text, and the hidden price,
         * quantity and menu) is restored by the reset at the start of bind.
         */
        private fun renderItemNotAvailableView(itemView: View, shoppingItem: ShoppingItem)
        {
            itemView.findViewById<LinearLayout>(R.id.entryDetailsLayout).setBackgroundResource(
                    R.drawable.button_square_border_yellow)
            itemView.findViewById<TextView>(R.id.productSubName).setTextColor(
                    itemView.resources.getColor(R.color.light_coral))
            itemView.findViewById<TextView>(R.id.productSubName).text =
                    itemView.resources.getString(R.string.product_missing_desc)
            itemView.findViewById<LinearLayout>(R.id.productPriceContainer).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.productQuantity).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.actionsMenuContainer).visibility = View.GONE
        }

        /**
         * Both branches fall back to the placeholder drawable if loading fails; the grayscale one
         * is used for bought items in non-ORDER mode.
         */
        fun renderProductImage(itemView: View, shoppingItem: ShoppingItem, grayScale:Boolean){
            val url = shoppingItem.entry.entryImage
            if(grayScale.not())
                Picasso.with(itemView.context).load(url).error(R.drawable.ic_product_placeholder).into(itemView.findViewById<ImageView>(R.id.entryImage))
            else
                Picasso.with(itemView.context).load(url).transform(GrayscaleTransformation()).error(R.drawable.ic_product_placeholder).into(itemView.findViewById<ImageView>(R.id.entryImage))
        }

        /**
         * The header is shown only on the first row of each run of equal category text. For
         * example, categories ["Dairy", "Dairy", "Bakery"] show headers at positions 0 and 2. An
         * empty category still shows an empty header on the first row of its run.
         */
        fun renderCategoryTitle(itemView: View, shoppingItem: ShoppingItem, position: Int)
        {
            val category: String = getCategoryText(shoppingItem)
            itemView.findViewById<TextView>(R.id.categoryHeader).text = category

            if (position > 0 && getCategoryText(shoppingList[position - 1]) == category) {
                itemView.findViewById<TextView>(R.id.categoryHeader).visibility = View.GONE
            } else
                itemView.findViewById<TextView>(R.id.categoryHeader).visibility = View.VISIBLE
        }

        /**
         * For orders the category is the aisle of the entry. Otherwise it follows the cart
         * sorting setting: the aisle text when sorting by aisle, the name of the recipe the
         * product was added with when sorting by recipe, and empty text in all other cases
         * (also when the item has no entry or the information is missing).
         */
        private fun getCategoryText(shoppingItem: ShoppingItem): String = when {

            // ORDER rows use aisle regardless of the sorting preference; any other type falls
            // through to the preference check below.
            type == Companion.TYPE.ORDER && shoppingItem.entry != null -> {
                shoppingItem.entry?.aisle ?: ""
            }

            shoppingItem.entry != null -> {
                // The preference is read again on every call, so a changed sorting setting applies
                // at the next bind without rebuilding the adapter.
                when (SharedPrefsUtil(context).cartSorting) {
                    "sort_by_aisle" -> {
                        shoppingItem.entry.aisleText ?: ""}
                    "sort_by_recipe" ->{
                        (shoppingItem.recipeName ?: "")}
                    "sort_by_alphabet","sort_by_date" -> ""
                    else -> ""
                }
            }
            else -> ""
        }

        /**
         * The header text is always the checklist string, and it is hidden when the previous row's
         * category text is empty. That is the case after another checklist item, and also after a
         * product row under a sorting that yields empty text. The row at position 0 always shows
         * it.
         */
        private fun renderCustomCategoryTitle(itemView: View, position: Int)
        {
            val category = getCustomCategoryText()
            itemView.findViewById<TextView>(R.id.categoryHeader).text = category

            if (position > 0 && getCategoryText(shoppingList[position - 1]).isEmpty()) {
                itemView.findViewById<TextView>(R.id.categoryHeader).visibility = View.GONE
            } else
                itemView.findViewById<TextView>(R.id.categoryHeader).visibility = View.VISIBLE
        }

        private fun getCustomCategoryText(): String = context.getString(R.string.checklist)

        /**
         * In ORDER mode the replace row is shown unless the allowReplaceAllTick preference is set,
         * and the checkbox is synced to the item. In other modes the bought state decides
         * strike-through and a grayscale image, replacing the colour image loaded earlier in bind.
         */
        fun itemCheckedVisibility(itemView: View, shoppingItem: ShoppingItem){
            if (type.equals(Companion.TYPE.ORDER)) {
                if (SharedPrefsUtil(itemView.context).allowReplaceAllTick.not())
                    itemView.findViewById<LinearLayout>(R.id.replaceView).visibility = View.VISIBLE
                else
                    itemView.findViewById<LinearLayout>(R.id.replaceView).visibility = View.GONE

                if(itemView.findViewById<CheckBox>(R.id.allowReplaceCheck).isChecked != shoppingItem.allowReplace) {
                    // The listener is detached before isChecked is set, so this programmatic
                    // change does not call setAllowCheckStatus and write to CartUtil. It is
                    // attached again right after.
                    itemView.findViewById<CheckBox>(R.id.allowReplaceCheck).setOnCheckedChangeListener(null)
                    itemView.findViewById<CheckBox>(R.id.allowReplaceCheck).isChecked = shoppingItem.allowReplace
                    itemView.findViewById<CheckBox>(R.id.allowReplaceCheck).setOnCheckedChangeListener { buttonView, isChecked ->
                        setAllowCheckStatus(buttonView.isChecked, shoppingItem)
                    }
                }
            }
            else {
                if (shoppingItem.bought) {
                    val flags = itemView.findViewById<TextView>(R.id.productName).paintFlags
                    // OR-ing keeps any other paint flags the TextView already has and only adds
                    // strike-through.
                    val newFlags = flags or Paint.STRIKE_THRU_TEXT_FLAG
                    itemView.findViewById<TextView>(R.id.productName).paintFlags = newFlags

                    renderProductImage(itemView,shoppingItem,true)
                } else {
                    renderProductImage(itemView,shoppingItem,false)
                    val flags = itemView.findViewById<TextView>(R.id.productName).paintFlags
                    // xor toggles, so the flag is tested first; without the test, xor would add
                    // strike-through to a row that had none.
                    if(flags and Paint.STRIKE_THRU_TEXT_FLAG > 0) {
                        val newFlags = flags xor Paint.STRIKE_THRU_TEXT_FLAG
                        itemView.findViewById<TextView>(R.id.productName).paintFlags = newFlags
                    }
                }
            }
        }

        // region Overflow Menu
        /**
         * Shows the overflow menu of a product entry.
         */
        private fun showProductOverflow(itemView: View, shoppingItem: ShoppingItem) {

            // The menu is anchored to the row's actions container.
            val itemOverflow: PopupMenu = PopupMenu(itemView.context,
                    itemView.findViewById(R.id.actionsMenuContainer),
                    Gravity.LEFT)

            itemOverflow.menuInflater.inflate(R.menu.shopping_item_overflow, itemOverflow.menu)

            // The location item is hidden when the entry has no product location, so menuClick's
            // location branch is only reachable for entries that have one.
            itemOverflow.menu.findItem(R.id.shoppingItemMenuLocation).isVisible =
                    shoppingItem.entry.hasAnyProductLocation()

            itemOverflow.setOnMenuItemClickListener { item ->
                menuClick(item, shoppingItem,itemView)
            }

            // isPopupOpen on the item is set on show and cleared on dismiss or click, so repeated
            // taps while a menu is open do not stack a second one.
            itemOverflow.setOnDismissListener {
                shoppingItem.isPopupOpen = false
            }
            if(!shoppingItem.isPopupOpen) {
                shoppingItem.isPopupOpen = true
                itemOverflow.show()
            }

        }

        private fun showCustomItemOverflow(itemView: View, shoppingItem: ShoppingItem) {

            // Same flow as the product menu but with the checklist menu resource; clicks go to the
            // same menuClick handler.
            val itemOverflow: PopupMenu = PopupMenu(itemView.context,
                    itemView.findViewById(R.id.actionsMenuContainer),
                    Gravity.LEFT)

            itemOverflow.menuInflater.inflate(R.menu.custom_item_overflow, itemOverflow.menu)

            itemOverflow.setOnMenuItemClickListener { item ->
                menuClick(item, shoppingItem,itemView)
            }

            itemOverflow.setOnDismissListener {
                shoppingItem.isPopupOpen = false
            }
            if(!shoppingItem.isPopupOpen) {
                shoppingItem.isPopupOpen = true
                itemOverflow.show()
            }
        }

        /**
         * Returns true for every item so the click counts as handled; ids not listed in the when
         * are ignored.
         */
        private fun menuClick(item: MenuItem,
                              shoppingItem: ShoppingItem,
                              itemView: View): Boolean {

            shoppingItem.isPopupOpen = false
            when (item.itemId) {
                R.id.shoppingItemMenuDetails ->
                    showProductDetails(shoppingItem.entry, itemView)
                R.id.shoppingItemNote ->
                    invokeNoteEdit(shoppingItem)
                R.id.shoppingItemMenuLocation ->
                    showIndoorMap(shoppingItem.entry, itemView)
                R.id.shoppingItemRemove ->{
                    // Product rows are removed by their entry and checklist rows by the item
                    // itself, since the latter have no entry.
                    if(shoppingItem.entry != null)
                        CartUtil.removeItem(context, shoppingItem.entry, "0")
                    else
                        CartUtil.removeCustomShoppingItem(context,shoppingItem)

                }
            }

            return true
        }

        private fun invokeNoteEdit(shoppingItem: ShoppingItem){
            // The first callback stores the entered note, and the second stores an empty string,
            // clearing it.
            NoteDialog().show(
                    context, shoppingItem,
                    { note -> updateNote(shoppingItem, note) },
                    { updateNote(shoppingItem, "") }
                    )
        }
        internal fun updateNote(shoppingItem: ShoppingItem, note: String)
        {
            CartUtil.updateNote(context, shoppingItem,note)
        }

        /**
         * The cart drawer flag is set before leaving so the screen can be restored on return.
         * itemView.context is cast to Activity, so the list must be hosted directly by one. The
         * entry image is the shared transition element, named with the entry's ean.
         */
        private fun showIndoorMap(entry: Entry, itemView: View) {
            SharedPrefsUtil(itemView.context).cartDrawerStatus = true
            val storeUtil = StoreUtil(itemView.context)
            val options = ActivityOptionsCompat
                    .makeSceneTransitionAnimation(itemView.context as Activity,
                        itemView.findViewById(R.id.entryImage), entry.ean)
            // The transition bundle is passed only on API 16 and above; older versions start the
            // map without an animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                (itemView.context as Activity)
                            .startActivity(storeUtil.getIndoorMapIntent(entry),options.toBundle())
            else
                (itemView.context as Activity).startActivity(storeUtil.getIndoorMapIntent(entry))

        }

        private fun showProductDetails(entry: Entry, itemView: View) {
            // Uses the adapter's context rather than the row's for the Activity cast.
            SharedPrefsUtil(context).cartDrawerStatus = true
            ProductDetailActivity().openDetailActivity(context as Activity,
                    itemView.findViewById(R.id.entryImage),entry)
        }


        // endregion

        private fun productClickListener(shoppingIt: ShoppingItem, itemView: View)
        {
            // PICKING loads the cart on the io scheduler and continues on the main thread. It
            // finds the bound item in the stored list by indexOf, which relies on ShoppingItem
            // equality, toggles bought on that stored copy, redraws the row, writes the change
            // through CartUtil, then saves the response and publishes it on RxBus.
            when (type) {
                Companion.TYPE.PICKING -> {
                    CartDataUtil(context).cartResponse.subscribeOn(Schedulers.io())
                            ?.observeOn(AndroidSchedulers.mainThread())?.subscribe { response ->
                                var index = response?.message?.shoppingList?.shoppingListItems?.indexOf(shoppingIt)
                                // The stored instance is changed rather than shoppingIt, so the
                                // toggle is part of the response saved and published below.
                                val item = response?.message?.shoppingList?.shoppingListItems!![index!!]
                                if (!item.bought) {
                                    val flags = itemView.findViewById<TextView>(R.id.productName).paintFlags
                                    val newFlags = flags or Paint.STRIKE_THRU_TEXT_FLAG
                                    itemView.findViewById<TextView>(R.id.productName).paintFlags = newFlags

                                    // Unlike renderProductImage, these loads set no error
                                    // placeholder.
                                    Picasso.with(context)
                                            .load(item.entry.entryImage)
                                            .transform(GrayscaleTransformation())
                                            .into(itemView.findViewById<ImageView>(R.id.entryImage))

                                    item.bought = true
                                    CartUtil.updateBoughtStatus(context,item)
                                } else {
                                    Picasso.with(context)
                                            .load(item.entry.entryImage)
                                            .into(itemView.findViewById<ImageView>(R.id.entryImage))
                                    val flags = itemView.findViewById<TextView>(R.id.productName).paintFlags
                                    // A bought row was struck through when it was bound, so xor
                                    // here removes the flag.
                                    val newFlags = flags xor Paint.STRIKE_THRU_TEXT_FLAG
                                    itemView.findViewById<TextView>(R.id.productName).paintFlags = newFlags

                                    item.bought = false
                                    CartUtil.updateBoughtStatus(context,item)
                                }

                                // The whole response is saved after the toggle, then published so
                                // RxBus subscribers see the new bought state.
                                CartDataUtil(context).saveCartResponse(response)
                                RxBus.publish(response)
                            }
                }

                else -> showProductDetails(shoppingIt.entry, itemView)
            }
        }

        //region View model callbacks
        override fun showAgeRestrictionIcon(toShow: Boolean) {
            // These three callbacks come through CartAdapterInterface.View, and each sets its
            // restriction icon explicitly to VISIBLE or GONE, since a recycled row may still show
            // the previous item's icon.
            if(toShow)
                itemView.findViewById<View>(R.id.restrictionsCartAgeLimit).visibility =  View.VISIBLE
            else
                itemView.findViewById<View>(R.id.restrictionsCartAgeLimit).visibility =  View.GONE
        }
        override fun showOrderRestrictionIcon(toShow: Boolean) {
            if(toShow)
                itemView.findViewById<View>(R.id.restrictionsCartPickup).visibility =  View.VISIBLE
            else
                itemView.findViewById<View>(R.id.restrictionsCartPickup).visibility =  View.GONE
        }

        override fun showDeliveryRestrictionIcon(toShow: Boolean) {
            if(toShow)
                itemView.findViewById<View>(R.id.restrictionsCartDelivery).visibility =  View.VISIBLE
            else
                itemView.findViewById<View>(R.id.restrictionsCartDelivery).visibility =  View.GONE
        }

        //endregion
    }
}
