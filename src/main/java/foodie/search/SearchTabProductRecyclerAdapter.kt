/*
 * Wraps the shared product adapter to add a filter row above the products and an optional loader
 * row after them. Every adapter position is translated before reaching the superclass: position 0
 * is the filter row, positions 1 to n are products shifted down by one, and n + 1 is the loader.
 * getItemCount and getItemViewType both depend on that layout, and showLoader toggles the last row
 * through the showLoader flag.
 */
package foodie.search

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import com.lordalio.Foodie.R
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.order.Order
import foodie.products.ProductRecyclerAdapter
import foodie.products.RecyclerViewHolders

/**
 * onCategoryClick is invoked when the filter row's sort button is tapped.
 */
class SearchTabProductRecyclerAdapter(context: Activity, entryList: List<Entry>, layoutResource: Int, setDynamicCellWidth: Boolean,
                                      isDefault: Boolean, order: Order? = null, private val onCategoryClick: () -> Unit) :
        ProductRecyclerAdapter(context, entryList, layoutResource, setDynamicCellWidth, isDefault, order) {

    private var showLoader: Boolean = false

    companion object {
        const val COMMON_VIEW_TYPE = 0
        const val FILTER_VIEW_TYPE = 1
        const val LOADER_VIEW_TYPE = 2

    }

    /**
     * The loader row sits after the filter row and all products; for example, with 5 products the
     * filter is at 0, products at 1 to 5 and the loader at 6.
     */
    val loaderPosition: Int get() {
        return super.getItemCount() + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolders {
        return when (viewType) {
            COMMON_VIEW_TYPE -> super.onCreateViewHolder(parent, viewType)
            FILTER_VIEW_TYPE -> createViewHolders(parent, R.layout.filter_row)
            else -> createViewHolders(parent, R.layout.load_more_loader_row)
        }
    }

    override fun onBindViewHolder(holder: RecyclerViewHolders, position: Int) {
        // The filter row only gets its click listener here; it carries no product data.
        when (position) {
            0 -> {
                val button = holder.itemView.findViewById<Button>(R.id.sortOptionsBtn)
                button.setOnClickListener {
                    onCategoryClick()
                }
            }
            loaderPosition -> {
                // Do nothing, its a loader
            }
            else -> {
                super.onBindViewHolder(holder, getProductPosition(position))
            }
        }
    }

    /**
     * With no products, the adapter shows nothing at all, not even the filter row or loader.
     * Otherwise, 5 products give 6 rows, or 7 when the loader is shown.
     */
    override fun getItemCount(): Int {
        val count = super.getItemCount()
        return when {
            (count == 0) -> 0
            showLoader -> count + 2
            else -> count + 1
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> FILTER_VIEW_TYPE
            // When the loader is hidden, getItemCount excludes this position, so this branch is
            // not reached.
            loaderPosition -> LOADER_VIEW_TYPE
            else -> COMMON_VIEW_TYPE
        }
    }

    /**
     * The flag is updated before notifying, so getItemCount already reflects the new row count
     * when the RecyclerView asks.
     */
    fun showLoader(show: Boolean) {
        showLoader = show
        if (show) {
            notifyItemInserted(loaderPosition)
        } else {
            notifyItemRemoved(loaderPosition)
        }
    }

    /**
     * Inflates with attachToRoot false so the RecyclerView can add the row itself.
     */
    private fun createViewHolders(parent: ViewGroup, layoutId: Int): RecyclerViewHolders {
        val v = LayoutInflater
                .from(parent.context)
                .inflate(layoutId, parent, false)
        return RecyclerViewHolders(v)
    }

    // The filter row takes position 0, so products are shifted by one
    private fun getProductPosition(position: Int) = position - 1


}
