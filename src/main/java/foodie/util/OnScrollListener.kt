package foodie.util

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The size check uses values fixed at construction, so more data loading does not change it unless
 * a new listener is built.
 */
class OnScrollListener(val layoutManager: LinearLayoutManager,
                       val currentDataSize: Int,
                       val totalDataSize: Int,
                       val loadMore: () -> Unit) : RecyclerView.OnScrollListener() {

    var userScrolled: Boolean = false

    var visibleItemCount = 0
    var totalItemCount = 0
    var pastVisiblesItems = 0

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        // Only a user drag arms loading, so programmatic scrolls never call loadMore.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            userScrolled = true
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        visibleItemCount = layoutManager.childCount
        totalItemCount = layoutManager.itemCount
        pastVisiblesItems = layoutManager.findLastVisibleItemPosition()
        if (userScrolled && (currentDataSize < totalDataSize)) {
            // Fires when the last item is visible at position 2 or higher, e.g. position 9 of 10.
            // Resetting the flag means one drag loads at most once.
            if (pastVisiblesItems > 1 && pastVisiblesItems == totalItemCount - 1) {
                userScrolled = false
                loadMore()
            }
        }
    }
}
