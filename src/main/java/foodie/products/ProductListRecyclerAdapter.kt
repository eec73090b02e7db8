package foodie.products

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import com.lordalio.Foodie.R
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.order.Order

class ProductListRecyclerAdapter(
    context: Activity,
    entryList: List<Entry>,
    layoutResource: Int,
    setDynamicCellWidth: Boolean,
    isDefault: Boolean,
    order: Order? = null
) : ProductRecyclerAdapter(context, entryList, layoutResource, setDynamicCellWidth, isDefault, order) {

    companion object {
        const val COMMON_VIEW_TYPE = 0
        const val LOADER_VIEW_TYPE = 1
    }

    private var showLoader: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolders {
        return if (viewType == COMMON_VIEW_TYPE) {
            super.onCreateViewHolder(parent, viewType)
        } else {
            // Any view type other than COMMON_VIEW_TYPE gets the loader row.
            createViewHolders(parent, R.layout.load_more_loader_row)
        }
    }

    override fun onBindViewHolder(holder: RecyclerViewHolders, position: Int) {
        // The loader row has no entry in the parent list, so binding is skipped for it.
        if (position != loaderPosition) {
            super.onBindViewHolder(holder, position)
        }
    }

    /**
     * the loader position
     *
     * @return the position right after the last item
     */
    val loaderPosition: Int
        get() = super.getItemCount()

    /**
     * a function to add one to item count to show the loader
     * @return 0 when the item count is zero else the count plus one when the loader is shown
     */
    override fun getItemCount(): Int {
        // Example: 10 entries with the loader shown gives 11 rows, and row 10 is the loader.
        var itemCount = super.getItemCount()
        // in case of empty list
        if (itemCount == 0) {
                // An empty list never shows the loader, even when showLoader is true.
                itemCount = 0
        } else if (showLoader) {
            itemCount += 1
        }

        return itemCount
    }

    /**
     * a fun to return view type
     *
     * @param position a position of the row view
     * @return default view type common view type when position is not on the end
     * else loader view type
     */
    override fun getItemViewType(position: Int): Int {
        // This position only exists while showLoader adds the extra row.
        return if (position == loaderPosition) {
            LOADER_VIEW_TYPE
        } else {
            COMMON_VIEW_TYPE
        }
    }

    /**
     * a fun to show or hide the loader
     * @param show The flag to indicate whether to show or hide the loader
     */
    fun showLoader(show: Boolean) {
        // Set the flag before notifying, so getItemCount already includes or excludes the loader
        // row when RecyclerView queries it.
        val oldCount = getItemCount()
        this.showLoader = show
        if (getItemCount() > oldCount) {
            notifyItemInserted(loaderPosition)
        } else if (getItemCount() < oldCount) {
            notifyItemRemoved(loaderPosition)
        }
    }

    private fun createViewHolders(parent: ViewGroup, layoutId: Int):
            RecyclerViewHolders {
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return RecyclerViewHolders(view)
    }
}
