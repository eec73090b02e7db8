/*
 * Binds one shopping item of an order into a RecyclerView row, showing its name, subname, cart
 * price, image, a replaceable icon, the quantity with its lowercased sales unit, and its first
 * note. The isEditable flag given at construction decides whether the icon, the add and deduct
 * buttons and the note button react to taps. Each tap is handed to a callback rather than changing
 * the item here. GenericAdapter calls bind, which sets every view and listener again for the given
 * item.
 */
package foodie.orderdetails

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso

import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.entry.Entry
import foodie.cart.CartUtil
import foodie.extensions.toViewVisibility
import foodie.generics.GenericAdapter
import foodie.util.EntryUtil
import foodie.util.PriceUtil

import jp.wasabeef.picasso.transformations.GrayscaleTransformation

class OrderDetailsProductItemHolder(private val context: Context,
                                    itemView: View,
                                    private val isEditable: Boolean,
                                    private val onReplaceableClick: (ShoppingItem, Boolean) -> Unit,
                                    private val onQuantityChanged: (ShoppingItem, Boolean) -> String,
                                    private val onItemClicked: (ShoppingItem) -> Unit,
                                    private val onEditNoteClicked: (ShoppingItem) -> Unit) :
        RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<ShoppingItem> {

    /**
     * The adapter calls this each time the row shows an item, and all the work happens in
     * retrieveValues.
     */
    override fun bind(data: ShoppingItem) {
        retrieveValues(data)
    }

    private fun retrieveValues(item: ShoppingItem) {
        // This holder never shows a category header, so the header and its divider are hidden on
        // every bind.
        itemView.findViewById<TextView>(R.id.categoryHeader).visibility = View.GONE
        itemView.findViewById<View>(R.id.headerDivider).visibility = View.GONE

        itemView.findViewById<TextView>(R.id.productName).text = item.entry.displayName
        itemView.findViewById<TextView>(R.id.productSubName).text = item.entry.subname

        setProductImage(item.entry, false)

        itemView.findViewById<TextView>(R.id.productPrice).text = PriceUtil.getDisplayableCartPrice(item)

        // The icon shows the item's replace flag in both modes, but only editable rows get click
        // handling below.
        itemView.findViewById<ImageView>(R.id.substituteIcon).visibility = View.VISIBLE
        if (item.allowReplace)
            itemView.findViewById<ImageView>(R.id.substituteIcon).setImageResource(R.drawable.ic_replaceable)
        else
            itemView.findViewById<ImageView>(R.id.substituteIcon).setImageResource(R.drawable.ic_not_replaceable)

        // Each listener sends the opposite of the flag read at bind time and flips the icon at
        // once, without waiting on the callback.
        if(isEditable){
            if (item.allowReplace)
                itemView.findViewById<ImageView>(R.id.substituteIcon).setOnClickListener {
                    itemView.findViewById<ImageView>(R.id.substituteIcon).setImageResource(R.drawable.ic_not_replaceable)
                    onReplaceableClick(item, false)
                }
            else
                itemView.findViewById<ImageView>(R.id.substituteIcon).setOnClickListener {
                    itemView.findViewById<ImageView>(R.id.substituteIcon).setImageResource(R.drawable.ic_replaceable)
                    onReplaceableClick(item, true)
                }

            itemView.findViewById<Button>(R.id.deductFromCart).visibility = View.VISIBLE
            itemView.findViewById<Button>(R.id.addToCart).visibility = View.VISIBLE

            // The callback gets false to deduct or true to add and returns the new quantity text,
            // so a return of "3" with unit "Kg" shows "3 kg". The unit name is forced non-null
            // with !!.
            itemView.findViewById<Button>(R.id.deductFromCart).setOnClickListener {
                itemView.findViewById<TextView>(R.id.controllerQuantity).text =  "${onQuantityChanged(item, false)} ${EntryUtil().getSalesUnitName(item.entry)!!.toLowerCase()}"
            }

            itemView.findViewById<Button>(R.id.addToCart).setOnClickListener {
                itemView.findViewById<TextView>(R.id.controllerQuantity).text =  "${onQuantityChanged(item, true)} ${EntryUtil().getSalesUnitName(item.entry)!!.toLowerCase()}"
            }
        } else {
            itemView.findViewById<Button>(R.id.deductFromCart).visibility = View.GONE
            itemView.findViewById<Button>(R.id.addToCart).visibility = View.GONE
        }

        // The starting quantity comes from CartUtil.resolveAmount and uses the same format as the
        // button results, so the text looks alike before and after a change.
        itemView.findViewById<TextView>(R.id.controllerQuantity).text = "${CartUtil.resolveAmount(item.entry, item)} ${EntryUtil().getSalesUnitName(item.entry)!!.toLowerCase()}"

        itemView.findViewById<LinearLayout>(R.id.entryDetailsLayout).setOnClickListener {
            onItemClicked(item)
        }

        renderNotes(item)
    }

    /**
     * Loads the entry image into entryImage with Picasso, adding a grayscale transform when asked;
     * retrieveValues passes false.
     */
    private fun setProductImage(entry: Entry, grayScale: Boolean) {
        val imgUrl: String? = entry.entryImage

        if (!grayScale)
            Picasso.with(context).load(imgUrl)
                    .into(itemView.findViewById<ImageView>(R.id.entryImage))
        else
            Picasso.with(context).load(imgUrl).transform(GrayscaleTransformation())
                    .into(itemView.findViewById<ImageView>(R.id.entryImage))
    }


    /**
     * Only the first note is used. The note area gets the visibility of false when the list is
     * null or empty or the note is blank, and the edit button's visibility follows isEditable.
     */
    private fun renderNotes(item: ShoppingItem) {
        with(itemView) {
            val note = item.notesStringList?.getOrNull(0)
            findViewById<LinearLayout>(R.id.noteView).visibility = (!note.isNullOrBlank()).toViewVisibility()
            findViewById<TextView>(R.id.noteField).text = note
            findViewById<ImageButton>(R.id.changeNote).visibility = isEditable.toViewVisibility()
            findViewById<ImageButton>(R.id.changeNote).setOnClickListener { onEditNoteClicked(item) }
        }
    }
}
