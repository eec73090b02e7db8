/*
 * Binds the ShoppingItems of one saved shopping list to rows inflated from the layout resource the
 * caller supplies. Each bind fills the row's texts through renderValues, loads the product image
 * with Picasso and sets a click handler that opens the product detail screen. A row whose entry is
 * in selection shows its subname, amount and comparison price. Any other row shows a gray
 * missing-product note, hides the amount block and clears the price. ViewHolder looks up its child
 * views once, but many are later dereferenced with !!, so the layout must contain those ids.
 */
package foodie.cart

import android.app.Activity
import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso

import foodie.InternalConfig
import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.entry.Entry
import foodie.productdetails.ProductDetailActivity
import foodie.util.FoodieImageUtil
import foodie.util.PriceUtil

import java.util.Locale

import jp.wasabeef.picasso.transformations.GrayscaleTransformation

/**
 * Populates the recyclerview with the items of a saved shopping list.
 * Places the items on the recyclerview.
 */
class SavedCartRowRecyclerAdapter(context: Context, private val layoutResource: Int, private val shoppingItems: List<ShoppingItem>) : RecyclerView.Adapter<SavedCartRowRecyclerAdapter.ViewHolder>() {
    /**
     * Used for resources and Picasso, and cast to Activity when opening details, so an Activity
     * context must be passed.
     */
    private val root = context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The parent is used only for layout params, and attachment is left to the RecyclerView.
        val view = LayoutInflater.from(parent.context).inflate(this.layoutResource, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        renderValues(holder, position)
        // Binding always passes false, so rows take the colour branch of renderProductImage.
        renderProductImage(holder.layout, shoppingItems[position], false)
        holder.layout.setOnClickListener {
           // The position is captured at bind time, so a click opens the item that was at that
           // index when the row was bound.
           showProductDetails(shoppingItems[position].entry, holder.layout)
        }
    }

    override fun getItemCount(): Int {
        return shoppingItems.size
    }

    /**
     * Renders fields/values of the ShoppingItem at the given position to the row
     *
     * @param holder Reusable ViewHolder instance representing the row, [SavedCartRowRecyclerAdapter.ViewHolder]
     * @param position Index as well as element position for fields/values
     */
    fun renderValues(holder: SavedCartRowRecyclerAdapter.ViewHolder, position: Int) {
        val shoppingItem = shoppingItems[position]
        val entry = shoppingItem.entry

        // A null or blank display name gives empty text, where blank means only characters <= ' '
        // after trimming, and Html.fromHtml renders any markup in the name.
        if (holder.name != null && entry.displayName != null) {
            if (entry.displayName!!.trim { it <= ' ' }.length > 0) {
                holder.name!!.text = Html.fromHtml(entry.displayName)
            } else {
                holder.name!!.text = ""
            }
        } else {
            // holder.name!! still throws here if the layout has no productListName view.
            holder.name!!.text = ""
        }

        // inSelection chooses between the full product row and the missing-product row.
        if (shoppingItem.entry.inSelection) {
            if (holder.sub_name != null && entry.subname != null) {
                if (entry.subname!!.trim { it <= ' ' }.length > 0) {
                    holder.sub_name!!.text = Html.fromHtml(entry.subname)
                    holder.sub_name!!.visibility = View.VISIBLE
                } else {
                    holder.sub_name!!.visibility = View.GONE
                }
            } else {

                holder.sub_name!!.visibility = View.GONE
            }
            holder.amountFrame!!.visibility = View.VISIBLE
            // Restores the original subname colour captured by the holder, because a recycled row
            // may still carry the gray set by the else branch.
            holder.subNameColors?.let { holder.sub_name!!.setTextColor(it) }
            // The amount is truncated by toInt, so 2.7 shows as "2", and it is formatted with
            // InternalConfig.locale.
            holder.amountNumber!!.text = String.format(InternalConfig.locale, "%d", shoppingItem.amount.toInt())
            // The unit label is lowercased with the device's default locale.
            holder.amountUnit!!.text = root.resources.getString(R.string.sale_unit).lowercase(Locale.getDefault())
            holder.productPrice!!.text = PriceUtil.getDisplayableCompPrice(entry)
        } else {

            // A missing product gets a fixed description in gray, no amount block and an empty
            // price.
            holder.sub_name!!.setText(R.string.product_missing_desc)
            holder.sub_name!!.visibility = View.VISIBLE
            holder.amountFrame!!.visibility = View.GONE
            holder.sub_name!!.setTextColor(root.resources.getColor(R.color.gray))
            holder.productPrice!!.text = ""
        }
    }

    /**
     * Opens the ProductDetailActivity.
     *
     * @param entry Product to show
     * @param itemView Row holding the product image
     */
    private fun showProductDetails(entry: Entry, itemView: View) {
        // Passes the row's image view along with the entry, and the cast of root to Activity fails
        // if the adapter was given any other context.
        ProductDetailActivity().openDetailActivity(root as Activity, itemView.findViewById<ImageView>(R.id.productListImage), entry)
    }

    /**
     * Renders product image to the row.
     *
     * @param view Reference to the row
     * @param shoppingItem Item for rendering
     * @param grayScale Does image render as gray scale
     */
    private fun renderProductImage(view: View, shoppingItem: ShoppingItem, grayScale: Boolean) {

        // Both branches request the "320x480" image built from imageGuid and ean, and the
        // grayscale branch only adds a GrayscaleTransformation.
        if (!grayScale) {

            Picasso.with(root)
                    .load(FoodieImageUtil.getImageUrl("320x480", shoppingItem.entry.imageGuid, shoppingItem.entry.ean))
                    .into(view.findViewById<ImageView>(R.id.productListImage))
        } else {

            Picasso.with(root)
                    .load(FoodieImageUtil.getImageUrl("320x480", shoppingItem.entry.imageGuid, shoppingItem.entry.ean))
                    .transform(GrayscaleTransformation())
                    .into(view.findViewById<ImageView>(R.id.productListImage))
        }
    }

    /**
     * Inner ViewHolder class.
     * Provides a reference to the views for each data item.
     */
    inner class ViewHolder(var layout: View) : RecyclerView.ViewHolder(layout) {
        /**
         * Filled in the init block by id lookups, and nullable because a layout may lack some of
         * these views.
         */
        var name: TextView?
        var sub_name: TextView?
        var amountFrame: View?
        var amountNumber: TextView?
        var amountUnit: TextView?
        var image: ImageView?
        var productPrice: TextView?
        var prodQty: TextView?
        var productQuantity: TextView? = null
        var quantity: TextView? = null

        init {
            this.name = layout.findViewById(R.id.productListName)
            this.sub_name = layout.findViewById(R.id.productListSubname)
            this.amountFrame = layout.findViewById<LinearLayout>(R.id.amountFrame)
            this.amountNumber = layout.findViewById(R.id.amountNumber)
            this.amountUnit = layout.findViewById(R.id.amountUnit)
            this.image = layout.findViewById(R.id.productListImage)
            this.productPrice = layout.findViewById(R.id.prodPrice)
            this.prodQty = layout.findViewById(R.id.prodQuantity)
        }

        /**
         * Initialised after the init block in declaration order, so sub_name is already set, and
         * it keeps the layout's own subname colours for restoring on rebind.
         */
        val subNameColors = sub_name?.textColors
    }
}
