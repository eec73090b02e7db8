/*
 * Searches products for a phrase and shows the results as a paged grid, with sorting and brand and
 * category filters chosen in a bottom-sheet menu. The first page is loaded in onViewCreated from
 * the phrase, offset and order in the arguments. Each query is built as JSON, run on an IO thread
 * with retries, and handled on the main thread. Scrolling past the last product calls loadMore,
 * which uses the current list size as the offset; blockScroll stops a second request while one is
 * pending. Closing the bottom sheet clears the list and searches again with the menu's latest
 * options.
 */
package foodie.search

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.flipboard.bottomsheet.BottomSheetLayout
import com.lordalio.Foodie.R
import com.google.gson.Gson

import foodie.apiresponses.entry.Entry
import foodie.apiresponses.order.Order
import foodie.apiresponses.search.Search2Response
import foodie.extensions.toViewVisibility
import foodie.stores.PlaceDataUtil
import foodie.util.FoodieApiUtil
import foodie.util.ModifiedOrderProvider
import foodie.util.RetryWithDelayObservable
import foodie.views.ProductFilterMenu

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

class SearchTabProductFragment : Fragment(),ModifiedOrderProvider,UpdatableSearchView {
    @SuppressLint("UseRequireInsteadOfGet")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Sets layoutManager here so that it is already initialized when rView is first used,
        // because initRecyclerView attaches it.
        val spanCount = ProductFilterMenu.getSpanCount(context!!)
        layoutManager = GridLayoutManager(activity, spanCount)
        val view = inflater.inflate(R.layout.search_product_list, container, false)

        // When the sheet closes, the menu's latest value is read; if it is not a
        // ProductBrowsingOptions (for example null), nothing is reloaded.
        bottomSheet.addOnSheetDismissedListener {
            val data = productFilterMenu.observer.value as? ProductFilterMenu.ProductBrowsingOptions ?: return@addOnSheetDismissedListener
            filtersUpdatedCallback(data)
        }

        return view
    }

    override fun onDestroyView() {
        // Disposes pending searches so their callbacks, which call requireView, do not run after
        // the view is destroyed.
        subscription.clear()
        super.onDestroyView()
    }

     /**
      * Adds bottom padding to the list and is only called when an order is present.
      */
     private fun applyBottomViewPadding() {
        val padding = resources.getDimensionPixelOffset(R.dimen.order_details_edit_view_padding)
        rView.setPadding(0, 0, 0, padding)
     }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing phrase argument throws here; offset defaults to 0 when absent.
        val searchText = arguments!!.getString("phrase")!!
        val offset = arguments!!.getInt("offset", 0)
        order = arguments?.getSerializable("order_key") as? Order
        // Keeps the filter options in effect at load time so that later pages use the same
        // filters.
        browsingOptions = productFilterMenu.observer.value as? ProductFilterMenu.ProductBrowsingOptions
        val query = constructSearchQuery(searchText, browsingOptions, offset)
        showLoader(true)
        executeSearchQuery(query) {
            showLoader(false)
            // A non-200 status shows the error text, an empty result shows the empty state, and
            // otherwise the menu is refreshed with null selections.
            if (it.status != 200)
                showError()
            else
                if (it.message.products.isEmpty())
                    showNoProducts()
                else {
                    showProducts(it)
                    productFilterMenu.refreshData(it, null, null)
                }
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start but does nothing until the first non-empty result has created the
        // adapter.
        refresh()
    }

    /**
     * Unlike refresh, this only redraws and does not recompute the adapter's counts.
     */
    override fun update() {
        if(::adapter.isInitialized) {
            adapter.notifyDataSetChanged()
        }
    }

    private fun refresh() {
        if(::adapter.isInitialized) {
            adapter.refreshCounts()
            adapter.notifyDataSetChanged()
        }
    }

    private val subscription = CompositeDisposable()
    private val apiUtil by lazy<FoodieApiUtil> { FoodieApiUtil(activity!!) }

    /**
     * Errors go through RetryWithDelayObservable(3, 3000) before reaching the error handler;
     * completion runs on the main thread because of observeOn.
     */
    private fun executeSearchQuery(json: JSONObject, completion: (Search2Response) -> Unit) {
        subscription.add(
            apiUtil.getSearchEntries(json)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({
                    completion(it)
                }, {
                    showError()
                })
        )
    }

    private fun showLoader(show: Boolean) {
        if (show) {
            requireView().findViewById<View>(R.id.progressLoader).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.progressLoader).visibility = View.GONE
        }
    }

    /**
     * The scroll is posted to the view's handler, so it runs after the adapter has processed the
     * loader change.
     */
    private fun showSmallLoader(show: Boolean) {
        adapter.showLoader(show)
        if (show)
            rView.handler.post {
                rView.scrollToPosition(adapter.loaderPosition)
            }
    }

    private fun showNoProducts() {
        // The empty label and toast are shown only while the fragment is resumed, but the adapter
        // is still notified so a list cleared by filtering is redrawn empty.
        if (isResumed) {
            requireView().findViewById<TextView>(R.id.emptyItems).visibility = View.VISIBLE
            Toast.makeText(context, resources.getString(R.string.no_product), Toast.LENGTH_SHORT).show()
        }
        if (::adapter.isInitialized)
            adapter.notifyDataSetChanged()
    }

    private fun showList(show: Boolean) {
        rView.visibility = show.toViewVisibility()
    }

    /**
     * An empty products list means a first page, either at start or after a filter change, so the
     * adapter, layout manager and scroll listener are built. Otherwise the page is appended. For
     * example, if the adapter reports 20 items and 20 arrive, notifyItemRangeInserted(20, 20) is
     * called.
     */
    private fun showProducts(response: Search2Response) {
        // Clears the in-flight flag set by loadMore so the next scroll can request another page.
        blockScroll = false
        if (this.products.size == 0) {
            showList(true)
            val totalData = response.message.numTotal
            this.products.addAll(response.message.products)
            adapter = SearchTabProductRecyclerAdapter(requireActivity(), this.products, cellResource, true, false, order,{
                productFilterMenu.show(bottomSheet)
            })
            rView.adapter = adapter
            // Replaces the grid with one whose span lookup lets non-product rows fill the row; the
            // scroll listener reads this field, so it uses the new manager.
            layoutManager = createLayoutManager()
            rView.layoutManager = layoutManager
            // The listener keeps this response's numTotal; filtersUpdatedCallback removes the
            // listeners before reloading, so the next first page adds a fresh one.
            nestedViewScrollListener(totalData) {
                loadMore()
            }
            adapter.notifyDataSetChanged()

            order?.let {
                applyBottomViewPadding()
            }

        } else {
            val positionStart = adapter.itemCount
            this.products.addAll(response.message.products)
            adapter.notifyItemRangeInserted(positionStart, response.message.products.size)
        }
    }

    private fun createLayoutManager(): GridLayoutManager {
        val layoutManager = GridLayoutManager(requireContext(), ProductFilterMenu.getSpanCount(requireContext()))
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // With a span count of 2, a product cell takes 1 of the 2 columns and any other item
            // takes both.
            override fun getSpanSize(position: Int): Int {
                // View type 0 is a product cell; any other item fills the whole row
                return when (adapter.getItemViewType(position)) {
                    SearchTabProductRecyclerAdapter.COMMON_VIEW_TYPE -> 1
                    else -> ProductFilterMenu.getSpanCount(requireContext())
                }
            }
        }
        return layoutManager
    }

    private fun nestedViewScrollListener(totalDataSize: Int, loadMore: () -> Unit) {
        rView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Fires on a downward scroll when position products.size, one past the last
                // product, is fully visible. With 20 products at positions 0..19, this means
                // position 20.
                if (dy > 0 && layoutManager.findLastCompletelyVisibleItemPosition() == products.size) {
                    // Stops paging once the loaded count reaches the server's total.
                    if(products.size < totalDataSize) {
                        loadMore()
                    }
                }
            }
        })
    }

    private fun loadMore() {
        // Only showProducts clears blockScroll, so an error or an empty page leaves paging stopped
        // until the next successful load.
        if (blockScroll) {
            return
        }
        showSmallLoader(true)
        blockScroll = true
        val searchText = arguments!!.getString("phrase")!!
        // Uses the number of loaded products as the offset, so the server returns the next page.
        val query = constructSearchQuery(searchText, browsingOptions, products.size)
        executeSearchQuery(query) {
            showSmallLoader(false)
            if (it.status != 200)
                showError()
            else if (it.message.products.isEmpty()){
            } else {
                showProducts(it)
                // Passes the current brand and category selections so the menu keeps them while
                // its data is refreshed.
                productFilterMenu.refreshData(it, browsingOptions?.aggregations?.brands, browsingOptions?.aggregations?.categories)
            }
        }
    }

    @SuppressLint("UseRequireInsteadOfGet")
    private fun filtersUpdatedCallback(options: ProductFilterMenu.ProductBrowsingOptions) {
        browsingOptions = options
        products.clear()
        showList(false)
        rView.clearOnScrollListeners()
        val searchText = arguments!!.getString("phrase")!!
        val query = constructSearchQuery(searchText, options, arguments!!.getInt("offset", 0))
        showLoader(true)
        executeSearchQuery(query) {
            showLoader(false)
            if (it.status != 200)
                showError()
            else
                if (it.message.products.isEmpty())
                    showNoProducts()
                else {
                    showProducts(it)

                    productFilterMenu.refreshData(it, options.aggregations?.brands, options.aggregations?.categories)
                }
        }
    }


    /**
     * Sorting codes 1 to 4 map to name ascending, name descending, price ascending and price
     * descending; null options or any other code leave sorting null. Categories are sent as id
     * strings and brands by value. A missing selected place throws at the !! call.
     */
    private fun constructSearchQuery(phrase: String, options: ProductFilterMenu.ProductBrowsingOptions?, offset: Int): JSONObject {
        var sorting: Pair<SearchQueryFactory.SortingDirection, SearchQueryFactory.SortingField>? = null
        if (options?.sorting == 1) {
            sorting = Pair(SearchQueryFactory.SortingDirection.ASC, SearchQueryFactory.SortingField.NAME)
        }
        if (options?.sorting == 2) {
            sorting = Pair(SearchQueryFactory.SortingDirection.DESC, SearchQueryFactory.SortingField.NAME)
        }
        if (options?.sorting == 3) {
            sorting = Pair(SearchQueryFactory.SortingDirection.ASC, SearchQueryFactory.SortingField.PRICE)
        }
        if (options?.sorting == 4) {
            sorting = Pair(SearchQueryFactory.SortingDirection.DESC, SearchQueryFactory.SortingField.PRICE)
        }
        val categoryFilters = options?.aggregations?.categories?.map { it.id.toString() }
        val brandFilters = options?.aggregations?.brands?.map { it.value }
        return SearchQueryFactory(gson).createQuery(PlaceDataUtil(this.context!!).selectedPlace?.uuid!!,
            phrase, null, true, 0, brandFilters, true, categoryFilters, offset, null, sorting)
    }

    private val gson: Gson by lazy { Gson() }

    /**
     * Looked up in the activity's layout, not the fragment's, on first use.
     */
    private val bottomSheet: BottomSheetLayout by lazy {
        requireActivity().findViewById(R.id.bottomSheet)
    }
    private val products: MutableList<Entry> = arrayListOf()
    /**
     * Looked up lazily in the fragment view on first access and then cached.
     */
    private val rView: RecyclerView by lazy { initRecyclerView() }
    private fun initRecyclerView(): androidx.recyclerview.widget.RecyclerView {
        val rView = requireView().findViewById<RecyclerView>(R.id.recView)
        rView.layoutManager = layoutManager
        return rView
    }
    private val cellResource = R.layout.product_grid_cell
    private var order: Order? = null
    /**
     * Created only when a non-empty result arrives; the isInitialized checks guard any use before
     * that.
     */
    lateinit var adapter: SearchTabProductRecyclerAdapter
    lateinit var layoutManager: GridLayoutManager
    /**
     * True while a page request from loadMore is pending.
     */
    private var blockScroll: Boolean = false
    private var browsingOptions: ProductFilterMenu.ProductBrowsingOptions? = null
    /**
     * Its observer holds the current options, which are read both when the sheet is dismissed and
     * when the first query is built.
     */
    private val productFilterMenu: ProductFilterMenu by lazy {
        ProductFilterMenu(this.context!!)
    }

    /**
     * Hides the progress bar and replaces the loader text with the error message in the error
     * color.
     */
    private fun showError() {
        requireView().findViewById<ProgressBar>(R.id.progressloaderbar).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.loadertext).text = resources.getText(R.string.error_perform_action)
        requireView().findViewById<TextView>(R.id.loadertext).setTextColor(resources.getColor(R.color.errortext))
    }

    override fun getOrder(): Order? = order

    /**
     * If the adapter is not built yet, the stored order is passed to it when showProducts creates
     * it.
     */
    override fun setOrder(modifiedOrder: Order) {
       this.order = modifiedOrder
        if (::adapter.isInitialized) {
            order?.also {
                adapter.updateOrder(it)
            }
        }
    }

}
