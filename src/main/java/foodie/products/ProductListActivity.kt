/*
 * Shows a grid of product entries for one category, a set of products passed in by the caller, or
 * a paged custom entry set, and can run in an order-editing mode when an order arrives in the
 * intent. ProductListViewModel fetches and pages the data and calls back into the public show
 * methods, which swap or notify the RecyclerView adapter. The order field is shared by every
 * adapter, the search bar setup and the result returned to the caller. In onCreate, the layout
 * manager must be created before rView is first read, and the adapter must be set before any
 * layout pass asks the span lookup for item types.
 */
package foodie.products

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.arlib.floatingsearchview.FloatingSearchView
import com.lordalio.Foodie.R
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar

import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.apiresponses.category.Children
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.order.Order
import foodie.extensions.toViewVisibility
import foodie.navigation.NavigationInterface
import foodie.navigation.NavigationViewModel
import foodie.orderdetails.OrderEditingInterface
import foodie.searchbar.OrderEditingSearchBarInterface
import foodie.searchbar.SearchBarInterface
import foodie.theme.ThemeInterface
import foodie.util.ActionUtil
import foodie.util.FoodieApiUtil
import foodie.util.FoodieImageUtil
import foodie.views.ProductFilterMenu

import kotlinx.android.synthetic.main.blank_bottom_sheet.*
import kotlinx.android.synthetic.main.product_grid_layout_with_collapsing_toolbar.*

class ProductListActivity : AppCompatActivity(),
    NavigationInterface.View,
    NetworkMonitorInterface,
    SearchBarInterface,
    ThemeInterface,
    OrderEditingSearchBarInterface,
    OrderEditingInterface,
    ProductsListFireBaseInterface{

    // Lazy, so the first read runs initRecyclerView, which reads the lateinit layoutManager;
    // reading rView before layoutManager is assigned would throw.
    val rView by lazy {initRecyclerView()}

    // Lazy, so the filter menu is only built when it is first shown or read on sheet dismissal.
    val productFilterMenu: ProductFilterMenu by lazy { ProductFilterMenu(this) }

    // Replaced by showProducts, showAllProducts and the first page of showCustomEntrySet, so code
    // holding an older adapter reference goes stale.
    private lateinit var productRecyclerAdapter: ProductListRecyclerAdapter

    private lateinit var productListViewModel: ProductListViewModel

    override val navigationViewModel: NavigationViewModel = NavigationViewModel(this)

    private lateinit var layoutManager: GridLayoutManager

    // Null means plain browsing; non-null switches on order-editing mode: the modify dialog, the
    // hidden store bar, the bottom padding and the editing search bar.
    private var order: Order? = null

    override var drawerLayout: DrawerLayout? = null

    override val cartIconBadge: TextView?
        get() =  findViewById(R.id.cartBadge)

    override var broadcastReceiver: BroadcastReceiver? = null

    override var connectionSnackbar: Snackbar? = null

    // Stays empty when the intent carries no category_id extra, and is still passed to the view
    // model in that case.
    var categoryId = ""

    var categoryName = ""

    // checkTheme runs before super.onCreate so the theme is applied before any view is inflated.
    override fun onCreate(savedInstanceState:Bundle?){
        // Set the theme for this Activity
        checkTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.blank_bottom_sheet)

        // The product grid layout goes inside the bottom sheet, so the grid views used below only
        // exist after this call.
        initNavigation(bottomSheet, R.layout.product_grid_layout_with_collapsing_toolbar)

        // A missing extra casts to null, which selects browsing mode.
        order = intent.getSerializableExtra("order_key") as Order?

        showOrderModifyDialog(order!= null)

        if (order != null) storeBarRlt.visibility = View.GONE

        navigationViewModel.attachView(this)

        navigationViewModel.initiateObservers()

        sortOptionsBtn.setOnClickListener {
            productFilterMenu.show(bottomSheet)
        }

        bottomSheet.addOnSheetDismissedListener {
            // When the menu has produced no filter value, dismissing the sheet changes nothing.
            val filterOptions = productFilterMenu.observer.value ?: return@addOnSheetDismissedListener
            productListViewModel.updateFilters(filterOptions)
        }

        showFilterMenuButton(false)

        var showAll = false

        var productList : List<Entry>? = null

        var intent : Intent = intent

        intent.extras?.let{
            showAll = it.getBoolean("show_all", false)
            // The safe cast leaves productList null if the extra is missing or not a MutableList.
            productList = it.getSerializable("products") as? MutableList<Entry>
            categoryId = it.getString("category_id", "") ?: ""
            categoryName = it.getString("category_name", "") ?: ""
        }

        // Must come before the adapter is built, because the adapter takes the view model's
        // products list.
        productListViewModel = ProductListViewModel(this, categoryId, FoodieApiUtil(this))

        productListViewModel.getSubCategories(categoryId)

        // Assigned before the next line reads rView, because the lazy initRecyclerView reads this
        // field.
        layoutManager = createLayoutManager()
        rView.layoutManager = layoutManager
        productRecyclerAdapter = ProductListRecyclerAdapter(
            this,
            this.productListViewModel.products,
            getCellResource(),
            true,
            false,
            order
        )
        rView.adapter = productRecyclerAdapter
        // Attach this view to the view model
        productListViewModel.attachView(this)
        // A custom entry path takes priority; the show_all and products extras are then ignored.
        var customEntryPath = intent.getStringExtra("custom_entry_path")
        if (customEntryPath != null){
            productListViewModel.getCustomEntrySet(customEntryPath)
        }else{
            this.productListViewModel.start(showAll, productList)
        }
        // Add some padding if in order modify mode
        if (order != null){
            // Leaves room at the bottom of the list so the order modify dialog does not cover the
            // last row.
            applyBottomViewPadding()
        }

        pushItemListEvent(categoryId, categoryName)
    }

    private fun applyBottomViewPadding() {
        // The value is in pixels from a dimension resource, so padding scales with screen density.
        var px = resources.getDimensionPixelOffset(R.dimen.order_details_edit_view_padding)
        rView.setPadding(0,0,0, px)
    }

    override fun onResume() {

        var view: FloatingSearchView = productSearchView

        // The editing variant also receives the order so the search flow keeps editing it.
        if (order == null){
            setupSearch(this, this.toolbar, view, drawerLayout!!)
        }else{
            setupOrderEditingSearch(this, this.toolbar, view, drawerLayout!!, order!!)
        }

        // Guards the lateinit adapter, since reading it before assignment would throw.
        if (::productRecyclerAdapter.isInitialized) {
            refresh()
        }

        // Runs on every resume; showSubCategories clears both chip groups first, so repeated calls
        // do not duplicate chips.
        setSubCategoriesView()

        super.onResume()
    }

    private fun initRecyclerView(): RecyclerView {
        //set the recyclerView
        this.recView.layoutManager = layoutManager

        // Disable item change animations
        this.recView.itemAnimator = null

        return this.recView
    }

    /**
     * Refreshes the item counts and favourites and redraws the list.
     */
    public fun refresh(){
        this.productRecyclerAdapter.refreshCounts()

        this.productRecyclerAdapter.refreshFavoriteList()

        this.productRecyclerAdapter.notifyDataSetChanged()
    }

    public fun showLoading(show: Boolean){
        // INVISIBLE keeps the list's space in the layout while the full-screen loader shows.
        this.progressLoader.visibility = (show.toViewVisibility())
        this.rView.visibility = (if (show) View.INVISIBLE else View.VISIBLE)
    }

    public fun showSmallLoader(show: Boolean){
        this.productRecyclerAdapter.showLoader(show)
        if (show){
            // Posted so the scroll runs after the adapter has added the loader row; scrolling at
            // once could target a position that does not exist yet.
            rView.handler.post {
                rView.scrollToPosition(this.productRecyclerAdapter.loaderPosition)
            }

        }
    }

    /**
     * Shows the given products in a new adapter and loads more of them
     * when scrolled to the end.
     */
    fun showProducts(products:List<Entry>, numTotalProducts: Int){
        // Reset the layout manager and adapter
        layoutManager = createLayoutManager()
        // A fresh layout manager is needed because the one just built holds a span lookup that
        // reads whichever adapter productRecyclerAdapter points to.
        rView.layoutManager = layoutManager
        nestedViewScrollListener(numTotalProducts){
            productListViewModel.loadMore()
        }

        this.productRecyclerAdapter = ProductListRecyclerAdapter(this, products, getCellResource(), true, false, order)
        rView.adapter = productRecyclerAdapter

        productRecyclerAdapter.notifyDataSetChanged()

    }

    // Calls loadMore when the user scrolls down and the last item is fully visible while fewer
    // items are shown than totalDataSize, e.g. total 50, 20 items shown, last visible position 19,
    // so the next page is requested.
    private fun nestedViewScrollListener(totalDataSize: Int, loadMore:() -> Unit) {
        rView.addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls and layout-only callbacks with dy 0 never trigger loading.
                if (dy > 0){
                    // Check for downward scroll
                    var position = layoutManager.findLastCompletelyVisibleItemPosition()
                    if ( position == this@ProductListActivity.productRecyclerAdapter.itemCount - 1){
                        if (productRecyclerAdapter.itemCount < totalDataSize){
                            loadMore()
                        }
                    }
                }
            }
        })
    }

    fun showCustomEntrySet(currentPage: Int, totalNumOfPages: Int, customEntryPath: String){
        // On the first page reset the layout manager and adapter,
        // otherwise replace the scroll listener and refresh the existing items
        if (currentPage == 0){
            layoutManager = createLayoutManager()
            rView.layoutManager = layoutManager
            // Int.MAX_VALUE makes the itemCount check always pass while pages remain, and 0 makes
            // it never pass. With 3 pages, pages 0 and 1 keep loading, and page 2 (2 < 2 is false)
            // stops.
            nestedViewScrollListener(if (currentPage < totalNumOfPages - 1) Int.MAX_VALUE else 0){
                productListViewModel.getCustomEntrySet(customEntryPath,currentPage + 1)
            }
            // The adapter reads the view model's products list, so later pages only need a notify
            // to appear.
            productRecyclerAdapter = ProductListRecyclerAdapter(this, this.productListViewModel.products, getCellResource(), true, false, order)
            rView.adapter = productRecyclerAdapter
            productRecyclerAdapter.notifyDataSetChanged()
        }else{
            // Clears the previous page's listener first so only one listener requests the next
            // page.
            rView.clearOnScrollListeners()
            nestedViewScrollListener(if (currentPage < totalNumOfPages - 1) Int.MAX_VALUE else 0){
                productListViewModel.getCustomEntrySet(customEntryPath,currentPage + 1)
            }
            productRecyclerAdapter.notifyDataSetChanged()
        }
    }

    fun updateShownProductList(startPosition: Int, count: Int){
        // Tells the adapter only the newly appended rows changed, so existing rows are not
        // rebound.
        productRecyclerAdapter.notifyItemRangeInserted(startPosition, count)
    }

    fun showAllProducts(products: List<Entry> , numTotalProducts: Int){
        // Unlike showProducts, the adapter is set before the layout manager is replaced; both
        // orders end with a matching pair.
        productRecyclerAdapter = ProductListRecyclerAdapter(this, products, getCellResource(), true, false, order)
        rView.adapter = productRecyclerAdapter
        layoutManager = createLayoutManager()
        rView.layoutManager = layoutManager

        // Add on-scroll listener
        nestedViewScrollListener(numTotalProducts){
            productListViewModel.loadMore()
        }
        productRecyclerAdapter.notifyDataSetChanged()
    }

    public fun showNoFavourites(){
        showLoading(false)
        Toast.makeText(
                this,
                resources.getString(R.string.no_favourites),
                Toast.LENGTH_LONG).show()
    }

    public fun showNoProducts(){
        showLoading(false)
        Toast.makeText(
                this,
                resources.getString(R.string.no_product),
                Toast.LENGTH_LONG).show()
    }

    public fun showFilterMenuButton(show: Boolean){
        // GONE, not INVISIBLE, so the hidden button takes no toolbar space.
        if (show) sortOptionsBtn.visibility = View.VISIBLE else sortOptionsBtn.visibility = View.GONE
    }

    public fun showError(){
        showLoading(false)
        // Only the loader text changes; showLoading(false) has already hidden the spinner and
        // shown the list.
        loadertext.text = resources.getText(R.string.error_perform_action)
        loadertext.setTextColor(ContextCompat.getColor(this, R.color.errortext))
    }

    public fun clearOnScrollListeners() {
        rView.clearOnScrollListeners()
    }

    // Each sub-category gets two chips, one for the collapsed horizontal row and one for the
    // expanded layout, because a view can have only one parent.
    private fun showSubCategories(subCategories: List<Children>){
        categoriesLayout.visibility = View.VISIBLE
        subCategoriesChipGroup.removeAllViews()
        expandedCategoriesChipGroup.removeAllViews()
        for (child in subCategories){
            subCategoriesChipGroup.addView(generateCategoryChip(child, subCategoriesChipGroup))
            expandedCategoriesChipGroup.addView(generateCategoryChip(child, expandedCategoriesChipGroup))
        }
    }

    private fun generateCategoryChip(category: Children, parent: ChipGroup): Chip {
        val chip = layoutInflater.inflate(R.layout.category_chip, parent, false) as Chip
        // Lowercasing first and then capitalizing turns e.g. FRESH FRUIT into Fresh fruit.
        chip.text = category.name.toLowerCase().capitalize()
        chip.setOnClickListener{
            chip.chipBackgroundColor = ColorStateList.valueOf(productListViewModel.getThemeColor())
            chip.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)))
            // Passing the order carries editing mode into the sub-category's product list.
            ActionUtil(this).loadProductList(category.id, category.name, order)
        }
        return chip
    }

    private fun toggleExpandedCategoriesView() {
        categoriesExpandableLayout?.let {
            // The expanded layout and the horizontal chip row are swapped, so only one set of
            // chips is visible at a time.
            if ( categoriesExpandableLayout.isExpanded){
                categoriesExpandableLayout.visibility = View.GONE
                categoriesExpandableLayout.collapse()
                horizontalScrollView.visibility = View.VISIBLE

            }else {
                categoriesExpandableLayout.expand()
                horizontalScrollView.visibility = View.GONE
                categoriesExpandableLayout.visibility = View.VISIBLE

            }
        }
        // The icon is chosen after the toggle: chevron down when now collapsed, up when now
        // expanded.
        groupToggleIv.setImageDrawable(FoodieImageUtil.getTextColorTintedImage(this,
            if(!categoriesExpandableLayout.isExpanded) R.drawable.chevron_down else R.drawable.chevron_up))
    }

    fun setSubCategoriesView() {
        categoryTv.text = categoryName.toLowerCase().capitalize()
        // Resets the chevron to down on each call, matching a collapsed start state.
        groupToggleIv.setImageDrawable(FoodieImageUtil.getTextColorTintedImage(this, R.drawable.chevron_down))
        groupToggleIv.setOnClickListener {
            toggleExpandedCategoriesView()
        }

        // Chips only appear when the view model already holds sub-categories at this call; an
        // empty list leaves the category views as they were.
        if (productListViewModel.subCategoryList.isNotEmpty()){
            showSubCategories(productListViewModel.subCategoryList)
        }
    }

    private fun getCellResource(): Int {
        return R.layout.product_grid_cell
    }

    override fun onDestroy() {
        // Clear the navigation observers when leaving this activity
        navigationViewModel.clearObservers()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        initNetworkMonitor()
    }

    override fun onStop() {
        super.onStop()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this relies on initNetworkMonitor in onStart having registered
        // broadcastReceiver.
        unregisterReceiver(broadcastReceiver)
    }

    override fun onBackPressed() {
        // Returns the current order, possibly null or changed by a child screen, as the result,
        // and finishes directly without calling super.
        val returnIntent = Intent()
        returnIntent.putExtra("order_key", order)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
        overridePendingTransition(R.anim.fadein, R.anim.slide_out_right)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 100 carry an updated order back from a child screen.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            (data?.getSerializableExtra("order_key") as Order?)?.let {
                // Compared with equals, so an unchanged order skips the adapter update.
                if (order != it) {
                    order = it
                    productRecyclerAdapter.updateOrder(it)
                }
            }
        }
    }

    override val cxt: Context get() {
        return this
    }

    override fun cancelChanges() {
        // False marks the edits as discarded; applyChanges passes true to keep them.
        launchOrderDetailActivity(order, false)
    }

    private fun showOrderModifyDialog(show: Boolean) {
        orderModifyDialog.visibility = show.toViewVisibility()
        // In browsing mode the order is null and this sets the text "null", but the dialog is
        // hidden then.
        orderId.text = order?.vendorId.toString()
        cancelChanges.setOnClickListener {
            showEditCancelConfirmation()
        }
        applyChanges.setOnClickListener {
            launchOrderDetailActivity(order, true)
        }
        orderIdLlt.setOnClickListener {
            launchOrderDetailActivity(order)
        }
    }

    private fun createLayoutManager( ): GridLayoutManager {
        val context = this
        // The span count comes from the filter menu, so one grid setting drives both the columns
        // and the loader width.
        return GridLayoutManager(context, ProductFilterMenu.getSpanCount(this)).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // The loader row spans every column, e.g. with 2 columns the loader takes 2
                    // spans and each product takes 1.
                    return when (productRecyclerAdapter.getItemViewType(position)) {
                        ProductListRecyclerAdapter.LOADER_VIEW_TYPE -> ProductFilterMenu.getSpanCount(context)
                        else -> 1
                    }
                }
            }
        }
    }
}
