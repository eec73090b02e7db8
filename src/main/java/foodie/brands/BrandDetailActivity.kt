/*
 * Shows the products of one brand in a paged grid or list, fetched 20 at a time from the search
 * endpoint. onCreate sets the brand name from the intent, then initUi wires the sort button,
 * layout manager and scroll listener before the first query runs. Each response goes from
 * executeServerQuery to showProducts, which grows the shared products list the adapter renders.
 * isLoading and numTotalProducts limit paging to one request at a time and stop it once every item
 * is loaded.
 */
package foodie.brands

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R

import foodie.apiresponses.entry.Entry
import foodie.apiresponses.search.Search2Response
import foodie.master.BaseFrameActivity
import foodie.products.ProductRecyclerAdapter
import foodie.util.FoodieApiUtil
import foodie.views.ProductFilterMenu

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONArray
import org.json.JSONObject

class BrandDetailActivityKt : BaseFrameActivity() {

    lateinit var disposable: Disposable
    lateinit var searchResponse: Search2Response
    lateinit var layoutManager: GridLayoutManager
    lateinit var clickListener: View.OnClickListener
    lateinit var productFilterMenu: ProductFilterMenu
    lateinit var adapter: ProductRecyclerAdapter
    /**
     * Set from the first page's response; paging stops once products.size reaches it.
     */
    var numTotalProducts = 0
    var defaultOffset = 0
    /**
     * True from the moment a request is sent until its success or error callback runs, so the
     * scroll listener cannot send a second request meanwhile.
     */
    var isLoading = false
    /**
     * Passed to the adapter when it is created; later pages are appended here before
     * notifyDataSetChanged is called.
     */
    var products: MutableList<Entry> = ArrayList()

    val sharedPref: SharedPreferences by lazy {  getSharedPreferences("Foodie Preferences", Context.MODE_PRIVATE) }
    /**
     * Inflating with the content frame as root attaches brand_details_view to it and returns that
     * frame, so the lookups below search inside it; the first access of any of these lazies
     * triggers the inflation.
     */
    val mainView : View by lazy { layoutInflater.inflate(R.layout.brand_details_view , findViewById<FrameLayout>(R.id.contentFrameLayout))}
    val brandNameTv: TextView by lazy { mainView.findViewById<TextView>(R.id.brand_name)}
    val numberOfItems: TextView by lazy { mainView.findViewById<TextView>(R.id.number_of_items) }
    val sortOptionsBtn: Button by lazy {  mainView.findViewById<Button>(R.id.sortOptionsBtn)}
    val progressLoader: View by lazy {  findViewById<View>(R.id.progressloader)}
    val nestedScrollView: NestedScrollView by lazy { mainView.findViewById<NestedScrollView>(R.id.nested_scrollview)}
    /**
     * Built on first access by initRecyclerView, which reads layoutManager, so initUi must have
     * run before anything touches rView.
     */
    val rView: RecyclerView by lazy { initRecyclerView()}

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra, the brand name view keeps its layout text, and resolveParams sends
        // that text as the brand filter.
        if(intent.getStringExtra("brandName") != null) {
            brandNameTv.setText(intent.getStringExtra("brandName"))
        }
        initUi()
        executeServerQuery(defaultOffset)
    }

    override fun onResume() {
        super.onResume()
        initPopOver()
    }

    private fun initUi() {
        clickListener = View.OnClickListener {
            openPopOver()
        }

        sortOptionsBtn.setOnClickListener(this.clickListener)
        layoutManager = GridLayoutManager(this, getSpanCount())
        showLoader(false)
        setNestedScrollViewScrollListener()
    }

    private fun initRecyclerView(): RecyclerView {

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val resId = R.anim.layout_animation_fall_down
        val animation = AnimationUtils.loadLayoutAnimation(this, resId)
        recyclerView.setHasFixedSize(false)
        recyclerView.setNestedScrollingEnabled(false)
        recyclerView.layoutManager = layoutManager
        recyclerView.layoutAnimation = animation
        return recyclerView
    }

    private fun initPopOver() {
        lockDrawerRight(false)
        productFilterMenu = ProductFilterMenu(this)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        productFilterMenu.layoutParams = params
        findViewById<LinearLayout>(R.id.popoverLayout).addView(productFilterMenu)
    }

    // loads the next page once the bottom is reached and more products are available
    private fun setNestedScrollViewScrollListener() {
        nestedScrollView.setOnScrollChangeListener {
            nestedScrollview, scrollX, scrollY, oldScrollX, oldScrollY ->
            if(scrollY == (nestedScrollview as ViewGroup).getChildAt(0).measuredHeight - nestedScrollview.measuredHeight) {
                if(!isLoading && products.size < numTotalProducts ) {
                    showLoader(true)
                    // The current list size is the next offset; for example, 20 loaded items
                    // request items starting at 20.
                    executeServerQuery(products.size)
                }
            }
        }
    }

    override fun onPopOverClosed() {
        // The adapter exists only after the first page has arrived, so closing the pop-over
        // earlier does nothing; otherwise the adapter is reattached and the span count is re-read
        // from preferences.
        if (::adapter.isInitialized) {
            rView.adapter = adapter
            layoutManager.spanCount = getSpanCount()
            adapter.notifyDataSetChanged()
        }
    }

    private fun executeServerQuery(offset: Int) {
        val searchRequest = resolveParams(offset)
        // Set before subscribing so that a scroll during the request cannot start another one;
        // both callbacks clear it.
        isLoading = true
        disposable = FoodieApiUtil(this)
                .getSearchEntries(searchRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( {brandDetailsResponse ->
                    isLoading = false
                    searchResponse = brandDetailsResponse
                    showLoader(false)
                    showProducts(brandDetailsResponse)
                }, { error ->
                    isLoading = false
                    Log.e("debug-api", "search request failed", error)
                    showLoader(false)
                    showError()
                })
    }

    /**
     * Builds {"message": {"store_guid", "filters": [{"brand_field": {"field": "name.raw",
     * "values": [brand name]}}], "limit": "20", "offset": "N"}}; limit and offset are sent as
     * strings, and the store comes from the selected place.
     */
    private fun resolveParams(offset: Int): JSONObject {
        val root = JSONObject()
        val messageObj = JSONObject()
        val filters = JSONArray()
        val filter = JSONObject()
        val brandFields = JSONObject()
        val brandsValues = JSONArray()

        try {
            messageObj.put("store_guid", placeDataUtil.selectedPlace?.uuid)
            brandsValues.put(brandNameTv.text)
            brandFields.put("field", "name.raw")
            brandFields.put("values", brandsValues)
            filter.put("brand_field", brandFields)
            filters.put(filter)
            messageObj.put("filters", filters)
            messageObj.put("limit", "20")
            messageObj.put("offset", offset.toString())


            root.put("message", messageObj)
        }

        catch (e: Exception) {
            Log.e("debug-api","error error")
            e.printStackTrace()
        }


        return root
    }


    // display type 1 is the grid (two columns), any other value is the list
    protected fun getSpanCount() : Int {
        // With no stored value the default of 1 applies, giving two columns.
        return if(sharedPref.getInt("product_display_type", 1) == 1 ) 2 else 1
    }

    private fun showProducts(brandDetailsResponse: Search2Response) {
        if (brandDetailsResponse.status == 200 && !brandDetailsResponse.message.products.isEmpty()) {
            val productList = brandDetailsResponse.message.products

            // first page: set up the counter and the adapter
            if(products.size < 20) {
                // products is still empty before the first page is added, so size 0 takes this
                // branch; after a full page of 20, later responses take the else branch and only
                // append.
                numTotalProducts = brandDetailsResponse.message.numTotal
                numberOfItems.text = numTotalProducts.toString() + " " +  getResources().getString(R.string.cart_products)
                products.addAll(productList)
                adapter = ProductRecyclerAdapter(this, products, getCellResource(), true, false)
                rView.adapter = adapter
                adapter.notifyDataSetChanged()
            }
            else {
               products.addAll(productList)
                adapter.notifyDataSetChanged()
            }
        } else {
            showError()
        }
    }

    fun showError() {
        val errorTextView = findViewById<TextView>(R.id.loadertext)
        errorTextView.setText(resources.getText(R.string.error_perform_action))
        errorTextView.setTextColor(resources.getColor(R.color.errortext))
    }

    fun showLoader(show: Boolean) {
        if (show) progressLoader.visibility = View.VISIBLE else progressLoader.visibility = View.GONE
    }

    fun getCellResource(): Int {
        return R.layout.product_grid_cell
    }
}
