/*
 * Lists the products of one order part. The part's SKUs are joined into one comma-separated query
 * and fetched on the IO scheduler. On the main thread, each returned entry becomes a checkout row
 * whose quantity is looked up by SKU. The request starts from the constructor, so rows appear
 * asynchronously, some time after construction.
 */
package foodie.orderdetails

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.lordalio.Foodie.R

import foodie.apiresponses.checkout.OrderPart
import foodie.apiresponses.entry.Entry
import foodie.checkout.CheckoutProductItemRow
import foodie.util.FoodieApiUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.order_detail_products_view.view.*

class OrderDetailsEntriesView(context: Context, orderPart: OrderPart) : LinearLayout(context) {
    private val foodieApiUtil by lazy { FoodieApiUtil(context) }
    private val orderPart: OrderPart

    init {
        this.orderPart = orderPart
        inflate()
    }

    fun inflate() {
        LayoutInflater.from(context).inflate(R.layout.order_detail_products_view, this, true)
        populateOrderEntries()
    }

    private var productList: List<Entry> = ArrayList<Entry>()

    private fun populateOrderEntries() {
        val list = ArrayList<String>()
        orderPart.products.forEach {
            list.add(it.sku)
        }
        // Because limit equals the list size, nothing is ever truncated; SKUs a and b give "a,b",
        // and no products give an empty string.
        val eanString = list.joinToString(
            prefix = "", separator = ",", postfix = "",
            limit = list.size, truncated = ""
        )
        this.foodieApiUtil.getMultipleEntry(eanString)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                this.productList = it.message.products

                this.productList.forEachIndexed { i, product->
                    val checkoutProductItemRow = CheckoutProductItemRow(context, R.layout.new_checkout_product_item_row, product, getQuantity(product.ean) )
                    // Rows are inserted at their response index, so they keep the order the API
                    // returned.
                    productListLayout.addView(checkoutProductItemRow, i)
                }

            }, {
                // When the request fails, no rows are added.
            })
    }

    // The entry's ean is matched against the part's sku, and the first match wins; an entry
    // matching no sku defaults to quantity 1.0.
    private fun getQuantity(ean: String): Double {
        orderPart.products.forEach {
            if (it.sku == ean) {
                return it.quantity
            }
        }
        return 1.0
    }


}
