/*
 * Shows search results in a tabbed pager, either as plain search or, when the launching intent
 * carries an order under "order_key", as order-editing search with a banner to apply or cancel
 * changes. onCreate reads the order, picks the pager adapter to match, and restores the search
 * phrase and selected tab from intent extras; onResume then sets up the search bar in the matching
 * mode. The order field is shared across the activity: it is set from the intent, replaced by
 * results for request code 100, and handed back through setResult on back press when the current
 * tab provides a modified order. When the first tab shown is the store tab, a store-transition
 * popup may be fetched in the background.
 */
package foodie.search

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.arlib.floatingsearchview.FloatingSearchView
import com.astuetz.PagerSlidingTabStrip
import com.flipboard.bottomsheet.BottomSheetLayout
import com.lordalio.Foodie.R
import com.google.android.material.snackbar.Snackbar
import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.apiresponses.order.Order
import foodie.extensions.toViewVisibility
import foodie.navigation.NavigationInterface
import foodie.navigation.NavigationViewModel
import foodie.orderdetails.OrderEditingInterface
import foodie.searchbar.OrderEditingSearchBarInterface
import foodie.searchbar.SearchBarInterface
import foodie.theme.ThemeInterface
import foodie.transition.StoreTransitionLinkSource
import foodie.transition.StoreTransitionManager
import foodie.transition.StoreTransitionService
import foodie.transition.dialog.show
import foodie.util.ModifiedOrderProvider
import foodie.util.PlaceUtil
import foodie.util.wordpress.WordpressApiUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * onResume and onActivityResult dereference drawerLayout with !!, so it must be non-null by the
 * time either runs.
 */
class SearchResultsActivity : AppCompatActivity(),
        NavigationInterface.View,
        NetworkMonitorInterface,
        SearchBarInterface,
        ThemeInterface,
        OrderEditingSearchBarInterface,
        OrderEditingInterface {
    companion object {
        /**
         * Intent extra holding the search text; it is read both for the search bar and for the
         * pager adapter.
         */
        private const val PHRASE_KEY = "phrase"
        /**
         * Written into this activity's own intent on every page change, so a recreated activity,
         * which receives the same intent, reopens the same tab.
         */
        private const val CURRENT_PAGE_KEY = "current_page"
    }

    override val navigationViewModel = NavigationViewModel(this)

    override var drawerLayout: DrawerLayout? = null
    override var broadcastReceiver: BroadcastReceiver? = null
    override var connectionSnackbar: Snackbar? = null

    private lateinit var searchPagerAdapter: FragmentStatePagerAdapter
    /**
     * Null means plain search mode and non-null means order-editing mode; the adapter, the banner
     * and the search bar setup all branch on it.
     */
    private var order: Order? = null

    private val storeTransitionService = StoreTransitionService(
            StoreTransitionManager(),
            WordpressApiUtil()
    )

    /**
     * Holds the transition request; clearing it in onDestroy disposes it, so a late result cannot
     * show a dialog on a destroyed activity.
     */
    private val subscription = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, because a theme set on an activity only
        // affects views inflated afterwards.
        checkTheme()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.blank_bottom_sheet)

        val bottomSheetLayout: BottomSheetLayout = findViewById(R.id.bottomSheet)
        initNavigation(bottomSheetLayout, R.layout.search_results_activity)

        navigationViewModel.attachView(this)

        // Must be read before showOrderModifyDialog and initSearchPager, since both read the
        // field.
        order = intent.getSerializableExtra("order_key") as Order?
        showOrderModifyDialog(order != null)

        // Hides the soft keyboard only if some view currently has focus.
        val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocus = this.currentFocus

        if (currentFocus != null){
            inputManager.hideSoftInputFromWindow(this.currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            currentFocus.clearFocus()
        }

        initSearchPager()

        // setNestedScrollingEnabled exists on views only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<ViewPager>(R.id.searchPager).isNestedScrollingEnabled = false
        }

        // Keeps two pages on each side of the current one alive instead of the default one.
        findViewById<ViewPager>(R.id.searchPager).offscreenPageLimit = 2
        (findViewById<View>(R.id.searchTabs) as PagerSlidingTabStrip).setViewPager(findViewById<ViewPager>(R.id.searchPager))

        // Converts 4dp to pixels for the current screen, e.g. 8 px at a density of 2.0.
        val pageMargin = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt()
        findViewById<ViewPager>(R.id.searchPager).pageMargin = pageMargin

        val searchBar: FloatingSearchView = findViewById(R.id.floatingSearchView)
        searchBar.setSearchText(intent.extras?.getString(PHRASE_KEY))

        navigationViewModel.initiateObservers()
    }

    override fun onResume() {
        checkThemeChange()

        val extraOrder = order
        val toolbar = findViewById<Toolbar>(R.id.searchToolbar)
        val searchBar = findViewById<FloatingSearchView>(R.id.floatingSearchView)

        // Copying the var field to a local lets the non-null branch pass it as Order.
        if (extraOrder == null) {
            setupSearch(
                    this,
                    toolbar,
                    searchBar,
                    drawerLayout!!
            )
        } else {
            setupOrderEditingSearch(
                    this,
                    toolbar,
                    searchBar,
                    drawerLayout!!,
                    extraOrder
            )
        }

        // The search bar is set up before super.onResume runs.
        super.onResume()
    }

    override fun onDestroy() {
        navigationViewModel.initiateObservers()
        subscription.clear()
        super.onDestroy()
    }

    override val cartIconBadge: TextView get() = findViewById(R.id.cartBadge)

    override fun onStart() {
        super.onStart()
        initNetworkMonitor()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
    }

    override val cxt: Context get() = this

    /**
     * Reopens order details with false, whereas the apply button passes true.
     */
    override fun cancelChanges() {
        launchOrderDetailActivity(order, false)
    }

    /**
     * The click listeners are attached even when the banner is hidden.
     */
    private fun showOrderModifyDialog(show: Boolean) {
        findViewById<View>(R.id.orderModifyDialog).visibility = show.toViewVisibility()
        findViewById<TextView>(R.id.orderId).text = "${order?.vendorId}"

        findViewById<AppCompatButton>(R.id.cancelChanges).setOnClickListener {
            showEditCancelConfirmation()
        }

        findViewById<AppCompatButton>(R.id.applyChanges).setOnClickListener {
            launchOrderDetailActivity(order, true)
        }

        findViewById<LinearLayout>(R.id.orderIdLlt).setOnClickListener {
            launchOrderDetailActivity(order)
        }
    }

    /**
     * The result is set before super.onBackPressed, which finishes the activity and delivers the
     * result.
     */
    override fun onBackPressed() {
        val selectedFragment = searchPagerAdapter.getItem(findViewById<ViewPager>(R.id.searchPager).currentItem)
        if (selectedFragment is ModifiedOrderProvider) {
            val resultIntent = Intent()
            resultIntent.putExtra("order_key", selectedFragment.getOrder())
            setResult(RESULT_OK, resultIntent)
        }

        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only successful returns for request code 100 are handled; other codes and cancellations
        // are ignored.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                val selectedFragment = searchPagerAdapter.getItem(findViewById<ViewPager>(R.id.searchPager).currentItem)
                val extraOrder = data?.getSerializableExtra("order_key") as Order?

                if (extraOrder !== null && order != extraOrder) {
                    order = extraOrder
                    (selectedFragment as ModifiedOrderProvider).setOrder(extraOrder)

                    val toolbar = findViewById<Toolbar>(R.id.searchToolbar)
                    val searchBar = findViewById<FloatingSearchView>(R.id.floatingSearchView)
                    setupOrderEditingSearch(
                            this,
                            toolbar,
                            searchBar,
                            drawerLayout!!,
                            extraOrder
                    )
                } else if (selectedFragment is UpdatableSearchView) {
                    selectedFragment.update()
                }
            }
        }
    }

    /**
     * Re-runs the theme check after a store is chosen.
     */
    fun onStoreSelected() {
        checkThemeChange()
    }

    private fun initSearchPager() {
        // A missing phrase becomes an empty string, so the adapters always get a non-null phrase.
        val phrase = intent.extras?.getString(PHRASE_KEY) ?: ""

        // The order-editing adapter receives the order as well; the plain one gets only the
        // phrase.
        this.searchPagerAdapter = if (order == null) {
            SearchTabPagerAdapter(supportFragmentManager, phrase)
        } else {
            SearchTabOrderEditingPagerAdapter(supportFragmentManager, phrase, order!!)
        }

        val searchPager = findViewById<ViewPager>(R.id.searchPager)
        searchPager.setAdapter(searchPagerAdapter)
        searchPager.addOnPageChangeListener(object: ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Keep the selected tab in the intent so it is restored on recreation
                this@SearchResultsActivity.intent.putExtra(CURRENT_PAGE_KEY, position)
            }
        })

        // Defaults to the first tab; passing false to setCurrentItem jumps without animation.
        val currentPage = intent.getIntExtra(CURRENT_PAGE_KEY, 0)
        searchPager.setCurrentItem(currentPage, false)

        val currentFragment = searchPagerAdapter.getItem(currentPage)
        // The transition popup is considered only when the initially shown tab is the store tab.
        if (currentFragment is SearchTabStoreFragment) {
            showTransitionDialogIfNeeded()
        }
    }

    private fun showTransitionDialogIfNeeded() {
        // Without a selected place no request is made.
        val place = PlaceUtil(this).selectedPlace ?: return

        // The lookup runs on the io scheduler and its result is delivered on the main thread,
        // where the dialog can be shown.
        subscription.add(storeTransitionService.getAction(place)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    it.show(StoreTransitionLinkSource.STORE_LIST, supportFragmentManager)
                    // The popup is recorded as shown only after it has been displayed.
                    storeTransitionService.markPopupShown(it)
                }, {
                    // The popup is optional, so a failed request simply shows nothing.
                })
        )
    }
}
