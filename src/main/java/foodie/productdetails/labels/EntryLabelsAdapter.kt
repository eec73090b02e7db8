/*
 * Feeds a list of EntryLabel items to GenericAdapter. Every position uses the
 * product_label_list_item layout, and each inflated view is wrapped in a LabelViewHolder.
 */
package foodie.productdetails.labels

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.entry.EntryLabel
import foodie.generics.GenericAdapter

class EntryLabelsAdapter(labels: List<EntryLabel>) : GenericAdapter<EntryLabel>(labels) {

    override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
        return LabelViewHolder(view)
    }

    override fun getLayoutId(position: Int, obj: EntryLabel): Int {
        return R.layout.product_label_list_item
    }
}
