/*
 * Renders one product line of an order as a RelativeLayout that inflates the checkout product cell
 * into itself. refresh fills the image, name, subtitle, price and amount from an Entry and a
 * quantity. It runs once during construction and can be called again.
 */
package foodie.orderhistory

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso

import foodie.apiresponses.entry.Entry
import foodie.util.PriceUtil

class OrderHistoryProductRow(context: Context, val item: Entry, val quantity: Double) : RelativeLayout(context) {

    init {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.checkout_product_cell, this, true)
        refresh()
    }

    fun refresh() {
        Picasso.with(context).load(item.entryImage).noFade().into(findViewById<ImageView>(R.id.productImage))
        findViewById<TextView>(R.id.name).text = item.name
        findViewById<TextView>(R.id.brand).text = item.subname
        // A null or empty subname hides the brand line. Nothing here makes it visible again, so a
        // later refresh with a subname would leave it hidden.
        if(item.subname.isNullOrEmpty()) {
            findViewById<TextView>(R.id.brand).visibility = View.GONE
        }
        findViewById<TextView>(R.id.price).text = PriceUtil.getDisplayableEntryPrice(item)
        // The quantity is truncated rather than rounded, so 2.7 shows as "2 kpl".
        findViewById<TextView>(R.id.amount).text = quantity.toInt().toString() + " kpl"
        // A price of zero or less is hidden with INVISIBLE rather than GONE, so the row keeps its
        // layout space.
        if (item.price > 0.00) {
            findViewById<TextView>(R.id.price).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.price).visibility = View.INVISIBLE
        }
    }


}
