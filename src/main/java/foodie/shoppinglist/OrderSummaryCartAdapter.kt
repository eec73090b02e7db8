/*
 * Binds cart items into rows for an order summary list. Every bind first restores the parts of a
 * row that earlier binds may have changed. A row whose item has an entry is rendered as a product
 * with a category header, image, name and price or missing-product styling, note and allow-replace
 * checkbox. A row without an entry is rendered as a checklist item with no image and indented
 * text. A header shows only where the category text differs from the previous item's, so grouping
 * depends on the list's order. Ticking the checkbox writes to the item and sends it to
 * CartUtil.updateAllowReplace.
 */
package foodie.shoppinglist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso
import foodie.apiresponses.cart.ShoppingItem
import foodie.cart.CartUtil
import foodie.util.PriceUtil
import foodie.util.SharedPrefsUtil
import foodie.util.Util
import foodie.util.inflate
import jp.wasabeef.picasso.transformations.GrayscaleTransformation

/**
 * Recycler view adapter for all the cart items
 */

class OrderSummaryCartAdapter(val context: Context, val shoppingList: List<ShoppingItem>) : RecyclerView.Adapter<OrderSummaryCartAdapter.ShoppingListViewHolder>() {

    /**
     * Every row uses the same layout whatever the viewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShoppingListViewHolder {
        val inflatedView = parent.inflate(R.layout.foodie_checkout_summary_cart_row)
        return ShoppingListViewHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: ShoppingListViewHolder, position: Int) {
        holder.bind(shoppingList, position)
    }

    override fun getItemCount(): Int {
        return shoppingList.size
    }

    /**
     * It is an inner class so it can reach the adapter's context and shoppingList, which the
     * header methods use to look at the previous item.
     */
    open inner class ShoppingListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(shoppingList: List<ShoppingItem>, position: Int) {

            val shoppingItem = shoppingList[position]
            // A reused row may still carry a checklist item's or an unavailable product's changes,
            // so those parts are first put back as the layout has them.
            itemView.findViewById<ImageView>(R.id.entryImage).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.productName).setPadding(0, 0, 0, 0)
            itemView.findViewById<LinearLayout>(R.id.noteView).setPadding(0, 0, 0, 0)
            itemView.findViewById<TextView>(R.id.productSubName).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.productSubName).setTextColor(itemView.resources.getColor(R.color.gray))
            itemView.findViewById<LinearLayout>(R.id.entryDetailsLayout).background = null
            itemView.findViewById<LinearLayout>(R.id.productPriceContainer).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.productPrice).text = ""
            itemView.findViewById<TextView>(R.id.productCompPrice).visibility = View.GONE

            // An item with no entry is a user-entered checklist item rather than a catalogue
            // product.
            if (shoppingItem.entry != null) {

                renderCategoryTitle(itemView, shoppingItem, position)

                renderProductImage(itemView, shoppingItem, false)

                renderNameAndPriceFields(itemView, shoppingItem)


                renderNote(itemView, shoppingItem)

                itemCheckedVisibility(itemView, shoppingItem)

                initOnclickListeners(itemView, shoppingItem)

            } else {
                setupCustomProductView(itemView, shoppingItem)
            }
        }

        /**
         * The position passed below is the holder's own position property, since this method has
         * no parameter of that name.
         */
        private fun setupCustomProductView(itemView: View, shoppingItem: ShoppingItem) {
            renderCustomCategoryTitle(itemView, position)

            val entryImage = itemView.findViewById<ImageView>(R.id.entryImage)
            entryImage.visibility = View.GONE

            itemView.findViewById<TextView>(R.id.productName).text = shoppingItem.userItem?.name

            // A 12dp left inset in pixels takes the place of the hidden image, so checklist text
            // does not start at the very edge of the row.
            val paddingPx = Util.convertDpToPixel(12f, itemView.context).toInt()

            itemView.findViewById<TextView>(R.id.productName).setPadding(paddingPx, 0, 0, 0)
            itemView.findViewById<LinearLayout>(R.id.noteView).setPadding(paddingPx, 0, 0, 0)

            itemView.findViewById<TextView>(R.id.productSubName).visibility = View.GONE

            renderNote(itemView, shoppingItem)
        }

        /**
         * Only the first note is read, and unlike NoteDialog there is no fallback to
         * notesStringList, so a note kept only there is not shown here.
         */
        private fun renderNote(itemView: View, shoppingItem: ShoppingItem) {
            if (shoppingItem.notes?.getOrNull(0)?.notes.isNullOrBlank()) {
                itemView.findViewById<LinearLayout>(R.id.noteView).visibility = View.GONE
            } else {
                itemView.findViewById<LinearLayout>(R.id.noteView).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.noteField).text = shoppingItem.notes?.getOrNull(0)?.notes
            }
        }

        /**
         * The listener is set again on every bind so that a reused row writes to the item it now
         * shows, not to the item it showed before.
         */
        private fun initOnclickListeners(itemView: View, shoppingItem: ShoppingItem) {
            itemView.findViewById<CheckBox>(R.id.allowReplaceCheck).setOnCheckedChangeListener { buttonView, isChecked ->
                setAllowCheckStatus(buttonView.isChecked, shoppingItem)
            }
        }

        /**
         * Changes the item object inside the adapter's list directly, then passes it to CartUtil
         * to record the new allow-replace value.
         */
        private fun setAllowCheckStatus(checkedItem: Boolean, shoppingItem: ShoppingItem) {
            shoppingItem.allowReplace = checkedItem
            CartUtil.updateAllowReplace(context, shoppingItem)
        }

        private fun renderNameAndPriceFields(itemView: View, shoppingItem: ShoppingItem) {
            itemView.findViewById<TextView>(R.id.productName).text = shoppingItem.entry.displayName
            // A product that is not inSelection gets the missing-product styling, and its price
            // container is hidden.
            if (shoppingItem.entry.inSelection) {
                itemView.findViewById<TextView>(R.id.productSubName).text = shoppingItem.entry?.subname
                itemView.findViewById<TextView>(R.id.productPrice).text = PriceUtil.getDisplayableCartPrice(shoppingItem)
                itemView.findViewById<TextView>(R.id.productCompPrice).text = PriceUtil.getDisplayableCompPrice(shoppingItem.entry)
                // The comparison price is shown for any product class except "package".
                itemView.findViewById<TextView>(R.id.productCompPrice).visibility =
                    if (shoppingItem.entry.productClass != "package") View.VISIBLE else View.GONE
            } else {
                renderItemNotAvailableView(itemView)
            }
        }

        private fun renderItemNotAvailableView(itemView: View) {
            itemView.findViewById<LinearLayout>(R.id.entryDetailsLayout).setBackgroundResource(R.drawable.button_square_border_yellow)
            itemView.findViewById<TextView>(R.id.productSubName).setTextColor(itemView.resources.getColor(R.color.light_coral))
            itemView.findViewById<TextView>(R.id.productSubName).text = itemView.resources.getString(R.string.product_missing_desc)
            itemView.findViewById<LinearLayout>(R.id.productPriceContainer).visibility = View.GONE
        }

        /**
         * The grayscale transformation is applied only when grayScale is true, and bind passes
         * false.
         */
        private fun renderProductImage(itemView: View, shoppingItem: ShoppingItem, grayScale: Boolean) {
            val entryImage = shoppingItem.entry.entryImage
            if (!grayScale) {
                Picasso.with(itemView.context).load(entryImage).into(itemView.findViewById<ImageView>(R.id.entryImage))
            } else {
                Picasso.with(itemView.context).load(entryImage).transform(GrayscaleTransformation()).into(itemView.findViewById<ImageView>(R.id.entryImage))
            }

        }

        /**
         * Example: with aisles Dairy, Dairy, Bakery, the header shows at positions 0 and 2 and is
         * hidden at position 1.
         */
        private fun renderCategoryTitle(itemView: View, shoppingItem: ShoppingItem, position: Int) {
            // Add in category title if needed
            val categoryText = getCategoryText(shoppingItem)

            itemView.findViewById<TextView>(R.id.categoryHeader).text = categoryText

            //check if this item has the same category as the one before, if so - hide category text
            if (position > 0 && getCategoryText(shoppingList[position - 1]) == categoryText) {
                itemView.findViewById<TextView>(R.id.categoryHeader).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.categoryHeader).visibility = View.VISIBLE
            }
        }

        /**
         * For a product this returns its aisle, or an empty string when the aisle is null. For an
         * item without an entry it ends at the empty string, because the inner branch also
         * requires an entry.
         */
        private fun getCategoryText(shoppingItem: ShoppingItem): String {

            val outString = ""

            val entry = shoppingItem.entry
            if (entry != null) {
                val aisle = shoppingItem.entry?.aisle
                return if (aisle != null) {
                    aisle
                } else {
                    outString
                }

            } else {
                //not a product - it's user item
                if (shoppingItem.entry != null) {

                    val cartSorting = SharedPrefsUtil(context).getCartSorting()

                    if (cartSorting != null) {
                        when (cartSorting) {
                            "sort_by_recipe" -> {
                                if (shoppingItem.recipeName != null) {
                                    return shoppingItem.recipeName
                                }
                            }
                            "sort_by_aisle" -> {
                                if (shoppingItem.entry.aisle != null) {
                                    return shoppingItem.entry.aisle
                                }
                            }
                        }
                    }
                }
            }

            return outString
        }

        /**
         * Every checklist row gets the same checklist header, which is hidden when the previous
         * row's category text is empty. Example: two checklist items in a row show one header. A
         * checklist item after a product with no aisle also hides its header, because that
         * product's text is empty too.
         */
        private fun renderCustomCategoryTitle(itemView: View, position: Int) {
            val categoryText = getCustomCategoryText()

            itemView.findViewById<TextView>(R.id.categoryHeader).text = categoryText

            //check if this item has the same category as the one before, if so - hide category text
            if (position > 0 && getCategoryText(shoppingList[position - 1]).isEmpty()) {
                itemView.findViewById<TextView>(R.id.categoryHeader).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.categoryHeader).visibility = View.VISIBLE
            }
        }

        private fun getCustomCategoryText(): String {
            return context.getString(R.string.checklist)
        }

        /**
         * When the allowReplaceAllTick preference is set, the per-item replace controls are hidden
         * entirely.
         */
        private fun itemCheckedVisibility(itemView: View, shoppingItem: ShoppingItem) {
            val sharedPrefUtil = SharedPrefsUtil(itemView.context)
            if (sharedPrefUtil.allowReplaceAllTick) {
                itemView.findViewById<LinearLayout>(R.id.replaceView).visibility = View.GONE
            } else {
                itemView.findViewById<LinearLayout>(R.id.replaceView).visibility = View.VISIBLE
            }

            // The listener is detached before the box takes the item's value, so this programmatic
            // change does not write back through setAllowCheckStatus.
            if (itemView.findViewById<CheckBox>(R.id.allowReplaceCheck).isChecked != shoppingItem.allowReplace) {
                itemView.findViewById<CheckBox>(R.id.allowReplaceCheck).setOnCheckedChangeListener(null)
                itemView.findViewById<CheckBox>(R.id.allowReplaceCheck).isChecked = shoppingItem.allowReplace
                itemView.findViewById<CheckBox>(R.id.allowReplaceCheck).setOnCheckedChangeListener { buttonView, isChecked ->
                    setAllowCheckStatus(buttonView.isChecked, shoppingItem)
                }
            }
        }
    }
}
