/*
 * Builds a standalone checkout row for one cart entry. Construction inflates the layout into this
 * RelativeLayout and then calls refresh, which loads the image with Picasso and fills in the name,
 * brand, price, whole-number quantity and product number. The row's button adds one more of the
 * entry to the cart and shows a toast. The context must be an Activity, since root casts it on
 * first use.
 */
package foodie.checkout

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton

import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso

import foodie.apiresponses.entry.Entry
import foodie.cart.CartUtil
import foodie.util.FoodieImageUtil
import foodie.util.PriceUtil

class CheckoutProductItemRow(context: Context, var layoutResourceId : Int, val item : Entry, val quantity : Double) : RelativeLayout(context) {

    private val root : Activity by lazy { context as Activity }

    init {

        init()

    }

    private fun init() {

        // A zero resource id falls back to the default row layout
        val layoutId = if (layoutResourceId == 0) R.layout.new_checkout_product_item_row else layoutResourceId

        val inflater = LayoutInflater.from(context)
        // Attaching to this view makes the inflated layout the row's content, which the
        // findViewById calls in refresh depend on.
        inflater.inflate(layoutId, this, true)

        refresh()

    }

    fun refresh() {

        val imageUrl = FoodieImageUtil.getImageUrl("320x480", item.imageGuid, item.ean)

        Picasso.with(root).load(imageUrl).noFade().into(findViewById<ImageView>(R.id.productImage))

        findViewById<TextView>(R.id.name).text = item.name
        findViewById<TextView>(R.id.brand).text = item.subname
        findViewById<TextView>(R.id.price).text = PriceUtil.getDisplayableEntryPrice(item)

        // The quantity is truncated, so 2.7 shows as "2 kpl".
        findViewById<TextView>(R.id.amount).text = quantity.toInt().toString() + " kpl"

        findViewById<TextView>(R.id.productId).text = context.getString(R.string.product_number) + " " + item.ean

        // INVISIBLE instead of GONE keeps the price's space in the layout, so a zero or negative
        // price leaves a blank slot.
        if (item.price > 0.0) {

            findViewById<TextView>(R.id.price).visibility = View.VISIBLE

        } else {

            findViewById<TextView>(R.id.price).visibility = View.INVISIBLE

        }

        // Each refresh replaces the listener, so repeated refreshes don't stack add-to-cart
        // actions.
        findViewById<AppCompatButton>(R.id.addFromOrder).setOnClickListener {

            CartUtil.addItem(root, item)
            Toast.makeText(root, "1 tuotte lisätty koriin", Toast.LENGTH_SHORT).show()

        }

    }

}
