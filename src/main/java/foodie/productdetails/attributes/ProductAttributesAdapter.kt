/*
 * Feeds a list of ProductAttribute items to GenericAdapter. Every item gets the
 * product_feature_row layout, whatever its position or content, and each inflated view is wrapped
 * in a ProductAttributeViewHolder.
 */
package foodie.productdetails.attributes

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.entry.ProductAttribute
import foodie.generics.GenericAdapter

class ProductAttributesAdapter(attributes: List<ProductAttribute>) : GenericAdapter<ProductAttribute>(attributes) {

    override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
        return ProductAttributeViewHolder(view)
    }

    override fun getLayoutId(position: Int, obj: ProductAttribute): Int {
        return R.layout.product_feature_row
    }
}
