/*
 * Fills one attribute row by putting the bound ProductAttribute's name and value into the row's
 * two text views, replacing whatever a recycled row showed before.
 */
package foodie.productdetails.attributes

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import foodie.apiresponses.entry.ProductAttribute
import foodie.generics.GenericAdapter

import kotlinx.android.synthetic.main.product_feature_row.view.*

internal class ProductAttributeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<ProductAttribute> {

    override fun bind(data: ProductAttribute) {
        itemView.name.text = data.name
        itemView.value.text = data.value
    }
}
