/*
 * Shows a horizontal strip of products recommended for one Entry. When attached to a window, it
 * registers itself with a ProductRecommendationViewModel and starts a fetch by the entry's EAN;
 * when detached, it has the view model drop pending work. Results come back through setLoading and
 * onRecommendedEntriesReady, which builds a ProductRecyclerAdapter only for a non-empty list, so
 * the adapter may never be initialized.
 */
package foodie.productdetails.productrecommendation

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager

import com.lordalio.Foodie.R

import foodie.apiresponses.entry.Entry
import foodie.products.ProductRecyclerAdapter
import foodie.util.FoodieApiUtil

import kotlinx.android.synthetic.main.product_recommendation_list_view.view.*

class ProductRecommendationView(context: Context, val entry: Entry) : LinearLayout(context), ProductRecommendationInterface.View {

    // The cast happens on first use, so a context that is not an Activity fails there with
    // ClassCastException.
    val activity: Activity by lazy { (context as Activity) }
    lateinit var adapter: ProductRecyclerAdapter
    private val viewModel: ProductRecommendationInterface.ViewModel by lazy { ProductRecommendationViewModel(FoodieApiUtil(context)) }
    private val layoutManager: LinearLayoutManager by lazy { LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false) }

    init {
        LayoutInflater.from(context)
                .inflate(R.layout.product_recommendation_list_view, this, true)
    }

    override fun setLoading(isLoading: Boolean) {
        when (isLoading) {
            true -> {
                progressLoaderBar.visibility = View.VISIBLE
            }
            false -> {
                progressLoaderBar.visibility = View.GONE
            }
        }
    }

    // An empty list only hides the loader and leaves the list without an adapter.
    override fun onRecommendedEntriesReady(entryList: List<Entry>) {
        setLoading(false)
        if (entryList.isNotEmpty()) {
            inflate(entryList)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewModel.attachView(this)
        // Each attach starts a fresh fetch, and a non-empty result replaces the current adapter.
        viewModel.fetchRecommendedEntries(entry.ean)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewModel.detachView()
    }

    fun refreshList() {
        // This guard is needed because reading the lateinit adapter before any non-empty result
        // has arrived would throw.
        if (::adapter.isInitialized) {
            adapter.refreshCounts()
            adapter.notifyDataSetChanged()
        }
    }

    private fun inflate(entryList: List<Entry>) {
        initRecyclerView(entryList)
    }

    private fun initRecyclerView(entryList: List<Entry>) {
        adapter = ProductRecyclerAdapter(activity, entryList, R.layout.product_grid_cell, false, true)
        recommendRecView.setAdapter(adapter)
        recommendRecView.setLayoutManager(layoutManager)
    }

}
