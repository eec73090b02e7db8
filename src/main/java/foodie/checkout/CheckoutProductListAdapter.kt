/*
 * Feeds a RecyclerView the shopping items shown at checkout, inflating every row from the layout
 * id the caller supplies and binding it through CheckoutProductViewHolder. Binding sets the name,
 * the amount with its unit, the price with two decimals and a euro sign, an optional brand and the
 * image. Rows at positions beyond any bound before play an entry animation. Both constructors
 * store the same activity, layout and list, and the list is held as given rather than copied here.
 */
package foodie.checkout

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso

import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.entry.Entry

class CheckoutProductListAdapter : RecyclerView.Adapter<CheckoutProductViewHolder> {

    private var root: Activity
    private var viewHolder: CheckoutProductViewHolder? = null
    private var itemList: List<ShoppingItem> = ArrayList()

    private var layoutResource: Int = 0

    constructor(act: Activity, resource: Int, itemList: List<ShoppingItem>) {
        this.root = act
        this.layoutResource = resource
        this.itemList = itemList
    }

    constructor(act: Activity, resource: Int, itemList: List<ShoppingItem>, setDynamicCellWidth: Boolean) {
        this.root = act
        this.layoutResource = resource
        this.itemList = itemList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckoutProductViewHolder {

        // With a null parent the layout params of the row's root in the XML are not applied.
        val view = LayoutInflater.from(parent.context).inflate(this.layoutResource, null)
        return CheckoutProductViewHolder(view)

    }

    override fun onBindViewHolder(holder: CheckoutProductViewHolder, position: Int) {
        val shoppingItem = itemList[position]
        val entry: Entry = shoppingItem.entry
        println("onBindViewHolder shoppingItem : $shoppingItem")
        // Holds only the most recently bound holder.
        this.viewHolder = holder

        holder.productName.text = entry.name

        val unitName: String = entry.unitName ?: ""

        // The amount is truncated; a null unit gives an empty suffix, so 3.0 shows as "3 " with a
        // trailing space.
        holder.productAmount.text = shoppingItem.amount.toInt().toString() + " " + unitName
        // String.format uses the device's default locale, so the decimal separator can differ, for
        // example 4,50 € under a Finnish locale.
        holder.productPrice.text =
            String.format("%.2f", entry.price) + " €"

        if (!entry.subname.isNullOrEmpty()) {

            holder.productBrand.text = entry.subname
            holder.productBrand.visibility = View.VISIBLE

        } else {

            // GONE collapses the brand line so rows without a subname take no extra space.
            holder.productBrand.visibility = View.GONE

        }

        Picasso.with(holder.itemView.context).load(entry.entryImage).into(holder.productImage)

        setAnimation(holder.itemView, position)

    }

    /**
     * Highest position animated so far; starting at -1 lets position 0 animate. Because it only
     * grows, rows seen again after scrolling back are not animated.
     */
    private var lastPosition = -1

    private fun setAnimation(viewToAnimate: View, position: Int) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(root, R.anim.grid_item_anim)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    override fun getItemCount(): Int {
        return this.itemList.size
    }

    /**
     * The id is the hash of ShoppingItem's id, so items whose ids are equal share an id.
     */
    override fun getItemId(position: Int): Long {
        return itemList[position].id.hashCode().toLong()
    }

}
