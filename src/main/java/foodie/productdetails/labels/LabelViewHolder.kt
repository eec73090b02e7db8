/*
 * Shows a label's image, loaded with Picasso from a URL that FoodieImageUtil builds from the
 * label's image name, and hides the image view when no URL can be built.
 */
package foodie.productdetails.labels

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso

import foodie.apiresponses.entry.EntryLabel
import foodie.generics.GenericAdapter
import foodie.util.FoodieImageUtil

import kotlinx.android.synthetic.main.product_label_list_item.view.*

internal class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), GenericAdapter.Binder<EntryLabel> {

    override fun bind(data: EntryLabel) {
        val imageUrl = FoodieImageUtil.getProductLabelImageUrl(data.imageName)
        // A null URL hides the image and returns before Picasso is called.
        if (imageUrl == null) {
            itemView.productLabelImage.visibility = View.GONE
            return
        }

        // This reset is needed because a recycled holder may still be GONE from an earlier label.
        itemView.productLabelImage.visibility = View.VISIBLE

        Picasso.with(itemView.context)
                .load(imageUrl)
                .placeholder(R.drawable.ic_product_placeholder)
                .error(R.drawable.ic_product_placeholder)
                .into(itemView.productLabelImage)
    }
}
