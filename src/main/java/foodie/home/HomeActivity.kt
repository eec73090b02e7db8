/*
 * Builds the home screen inside a bottom sheet and navigation drawer, fills the front page with
 * CMS blocks for the selected store, and shows a banner for an upcoming delivery. onCreate wires
 * the views and runs any action passed in the intent. Later onDataInitiialized attaches both view
 * models, loads the CMS content, sets up search, fetches order data and checks for a store
 * transition popup. On first start a banner shows the nearest store and may switch to it, which
 * ends in a theme check. Every Rx subscription made here is kept in one CompositeDisposable that
 * onDestroy clears.
 */
package foodie.home

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import com.flipboard.bottomsheet.BottomSheetLayout
import com.lordalio.Foodie.R
import com.google.android.material.snackbar.Snackbar

import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.activityInterfaces.StartUpInterface
import foodie.apiresponses.cms.PageLayouts
import foodie.apiresponses.cms.Item
import foodie.apiresponses.order.Order
import foodie.apiresponses.store.Place
import foodie.extensions.openGooglePlayWithSKaupatApp
import foodie.navigation.NavigationInterface
import foodie.navigation.NavigationViewModel
import foodie.searchbar.SearchBarInterface
import foodie.theme.ThemeInterface
import foodie.transition.StoreTransitionLinkSource
import foodie.transition.StoreTransitionManager
import foodie.transition.StoreTransitionService
import foodie.transition.dialog.show
import foodie.util.ActionUtil
import foodie.util.DateUtils
import foodie.util.FoodieApiUtil
import foodie.util.LocationUtil
import foodie.util.wordpress.WordpressApiUtil
import foodie.views.BlockView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class HomeActivity : AppCompatActivity(), NavigationInterface.View, NetworkMonitorInterface,
        SearchBarInterface, ThemeInterface, StartUpInterface, DeliveryBannerInterface.View {

    /**
     * The badge is looked up again on each access rather than cached in a field.
     */
    override val cartIconBadge: TextView get() {
        return findViewById(R.id.cartBadge)
    }

    override fun hideInfoBanner() {
        findViewById<View>(R.id.upcomingDeliveryBanner).visibility = View.GONE
    }

    /**
     * Stops any pull-to-refresh spinner, shows the banner with the order's date text, and makes a
     * tap on the banner open that order's details by its id.
     */
    override fun setBannerInfo(order: Order) {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        findViewById<View>(R.id.upcomingDeliveryBanner).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textDelivery).text = resources.getString(R.string.order_delivery) + " " + DateUtils.getDisplayableDate(order, this)
        findViewById<RelativeLayout>(R.id.bannerLayout).setOnClickListener({ ActionUtil(this).loadOrderDetails(order.orderId.toString()) })
    }

    /**
     * Unlike hideInfoBanner, this also ends the refresh spinner.
     */
    override fun removeBannerView() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        findViewById<View>(R.id.upcomingDeliveryBanner).visibility = View.GONE
    }

    override fun enableSwipeToRefresh(enable: Boolean) {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = enable
    }

    companion object {
        /**
         * Intent extra holding an ordinal of HomeActivityAction; a missing extra reads as 0.
         */
        const val INTENT_ACTION_KEY = "home_activity_action"
        /**
         * How long the first-time store result stays visible before the banner collapses.
         */
        private const val FIRST_TIME_BANNER_DURATION_MS = 3000L
    }

    override val navigationViewModel = NavigationViewModel(this)

    override var broadcastReceiver: BroadcastReceiver? = null
    override var connectionSnackbar: Snackbar? = null

    override var drawerLayout: DrawerLayout? = null

    private lateinit var frontPageContent: LinearLayout
    /**
     * initContent reloads the CMS on every call but runs the first-time banner branch only once
     * per activity instance.
     */
    private var contentLoaded: Boolean = false

    /**
     * The lookup is lazy, and findViewById may return null, which initContent checks before hiding
     * the layout.
     */
    private val firstTimeLayout by lazy {
        findViewById<LinearLayout>(R.id.store_selector)
    }

    private val deliveryBannerViewModel: DeliveryBannerViewModel by lazy {
        DeliveryBannerViewModel(FoodieApiUtil(this), this)

    }

    /**
     * Nearest store found by showFirstTimeStoreResult; it stays null when no store could be shown.
     */
    private var selectedStore: Place? = null

    private val actionUtil = ActionUtil(this)

    private lateinit var transitionBanner: View

    private val storeTransitionService = StoreTransitionService(StoreTransitionManager(), WordpressApiUtil())
    /**
     * onDestroy clears this container, which disposes every pending request and callback
     * registered through it.
     */
    private val subscription: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        // checkTheme runs before super.onCreate and setContentView, so any theme it applies is in
        // place when the views inflate.
        checkTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.blank_bottom_sheet)

        val containingView = findViewById<BottomSheetLayout>(R.id.bottomSheet)
        initNavigation(containingView, R.layout.front_page)

        // initNavigation must run first, because frontPageContent is found through drawerLayout
        // and the !! throws if that is still null.
        frontPageContent = drawerLayout!!.findViewById(R.id.frontPageContent)

        transitionBanner = frontPageContent.findViewById<View>(R.id.transitionBanner)
        transitionBanner.setOnClickListener {
            openGooglePlayWithSKaupatApp()
        }

        // A pull reloads the active orders. Swipe is disabled at start until
        // enableSwipeToRefresh(true) is called.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            deliveryBannerViewModel.getActiveOrders()
        }
        enableSwipeToRefresh(false)

        handleAction(intent)

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Runs the action for an intent delivered to an instance that is already running.
        handleAction(intent)
    }

    override fun loadingData() {
        showLoadingIndicator()
    }

    override fun onInitializationFailed() {
        Toast.makeText(this, R.string.error_perform_action, Toast.LENGTH_LONG).show()
    }

    override fun onDataInitiialized(placeList: List<Place>) {
        deliveryBannerViewModel.attachView(this)
        // Places are stored on the navigation view model before it attaches and before
        // initiateObservers runs. setupSearch relies on drawerLayout from onCreate.
        navigationViewModel.places = placeList
        navigationViewModel.attachView(this)
        initContent()
        setupSearch(this, findViewById(R.id.toolbar), findViewById(R.id.floatingSearchView), drawerLayout!!)
        navigationViewModel.initiateObservers()

        deliveryBannerViewModel.fetchUpcomingOrderData()

        showTransitionDialogIfNeeded()
    }

    override fun onStart() {
        super.onStart()
        initNetworkMonitor()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
    }

    override fun onDestroy() {
        // Pending requests are disposed first, so no callback reaches views that are being torn
        // down.
        subscription.clear()
        super.onDestroy()
        destroyNavigation()
        navigationViewModel.clearObservers()
        deliveryBannerViewModel.detachView()
    }

    override fun onBackPressed() {
        // If navigation back press returns true it means that
        // back press has been handled by the navigation.
        if (navigationBackPress()) {
            return
        }
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button is handled as a back press, so the navigation can consume it
        // first. Both branches return the superclass result.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return super.onOptionsItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // After a theme change only checkThemeChange runs. Otherwise the navigation resumes and
        // the banner view model is attached again and refetches the orders.
        if (isThemeChanged()) {
            checkThemeChange()
        } else {
            this.resumeNavigation()
            checkData()

            deliveryBannerViewModel.attachView(this)
            deliveryBannerViewModel.fetchUpcomingOrderData()

        }
    }

    // Perform action requested via intent.
    private fun handleAction(intent: Intent?) {
        // A null intent or a missing extra gives 0. The value indexes HomeActivityAction.values(),
        // and only OPEN_SLOT_RESERVATION leads to an action.
        val actionValue = intent?.getIntExtra(INTENT_ACTION_KEY, 0) ?: 0
        val action = HomeActivityAction.values()[actionValue]
        when (action) {
            HomeActivityAction.OPEN_SLOT_RESERVATION -> {
                actionUtil.loadSlotReservation()
            }
            else -> Unit
        }
    }

    private fun initContent() {
        // initCms runs before the contentLoaded check, so the CMS content is reloaded on every
        // call.
        initCms()

        if (contentLoaded) {
            return
        }

        contentLoaded = true
        // The first-time banner appears only while the shared-prefs flag is unset. Otherwise the
        // store selector is hidden if the layout contains it.
        if (!navigationViewModel.sharedPrefsUtil.locationPopupShownBefore) {
            generateFirstTimeBanner()
        } else if (firstTimeLayout != null) {
            firstTimeLayout.visibility = View.GONE
        }
    }

    private fun initCms() {
        // With no selected place nothing is requested and the loading indicator is left as it is.
        navigationViewModel.placeUtil.selectedPlace?.let { selectedPlace ->
            transitionBanner.visibility = if (selectedPlace.transitioned) View.VISIBLE else View.GONE
            val cmsQuery = navigationViewModel.cmsUtil.
                    fetchAllFromSpace(selectedPlace)
            // The response is serialised and parsed back with gson to turn it into PageLayouts.
            // associateBy keys each item by its layout score, so of two items that both score 2
            // only the later one stays in the map.
            cmsQuery?.all()
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({ response ->
                        val layouts: Map<Int, Item> =
                                navigationViewModel.menuUtil.gson.fromJson(navigationViewModel.menuUtil.gson.toJson(response),
                                        PageLayouts::class.java)
                                        .items.
                                        associateBy { item -> navigationViewModel.cmsUtil.getLayoutScore(item) }

                        // When no layout is chosen, the null chain below adds no blocks, but the
                        // indicator is still hidden.
                        val selectedLayout = navigationViewModel.cmsUtil.getSelectedLayout(layouts)

                        // The first child is the transition banner, so older CMS views are removed
                        // only when more than one child exists.
                        if (!hasOnlyTransitionBanner()) {
                            removeAllCmsViews()
                        }

                        // Each block becomes a BlockView appended after the existing children.
                        selectedLayout?.fields?.layout?.fi?.mobile?.blocks?.forEach { block ->
                            frontPageContent.addView(BlockView(this, block))
                        }
                        hideLoadingIndicator()
                    }, {
                        // On failure the indicator is hidden and an error toast is shown, and the
                        // old content stays on screen.
                        hideLoadingIndicator()
                        Toast.makeText(this, R.string.error_perform_action, Toast.LENGTH_LONG).show()
                    })?.let { cmsRequest ->
                        subscription.add(cmsRequest)
                    }
        }
    }

    private fun hasOnlyTransitionBanner(): Boolean {
        // A count of 0 or 1 means at most the transition banner is present.
        return frontPageContent.childCount <= 1
    }

    // Removes all CMS content from the front page, keeping the first child.
    private fun removeAllCmsViews() {
        val count = frontPageContent.childCount
        (1..count).map { frontPageContent.getChildAt(it) }.forEach { view ->
            frontPageContent.removeView(view)
        }
    }

    fun showLoadingIndicator() {
        findViewById<View>(R.id.progressLoaderBar).visibility = View.VISIBLE
    }

    fun hideLoadingIndicator() {
        findViewById<View>(R.id.progressLoaderBar).visibility = View.GONE
    }

    fun setSelectedPlaceAndRefresh(p: Place) {
        navigationViewModel.placeUtil.setSelectedPlace(p)
    }

    private fun animateOut() {
        // Starting the delayed transition before changing the layout params lets ChangeBounds
        // animate the height change from its current value down to 0.
        TransitionManager.beginDelayedTransition(firstTimeLayout,
                TransitionSet().addTransition(ChangeBounds()))
        val params = firstTimeLayout.layoutParams
        params.height = 0
        firstTimeLayout.layoutParams = params
    }


    private fun showFirstTimeStoreResult(places: List<Place>) {
        // After sorting, index 0 is the nearest place; it is shown by name and stored in
        // selectedStore.
        val sortedPlaces = navigationViewModel.placeUtil.sortPlacesByDistance(places)
        if (!sortedPlaces.isEmpty()) {
            firstTimeLayout.findViewById<View>(R.id.store_loader).visibility = View.GONE
            firstTimeLayout.findViewById<View>(R.id.location_error).visibility = View.GONE
            firstTimeLayout.findViewById<View>(R.id.location_complete).visibility = View.VISIBLE
            val storeNameTextView = firstTimeLayout.findViewById<TextView>(R.id.store_name)
            storeNameTextView.text = sortedPlaces[0].name
            firstTimeLayout.findViewById<View>(R.id.location_success).visibility = View.VISIBLE
            selectedStore = sortedPlaces[0]
        } else {
            // No stores to show.
            firstTimeLayout.findViewById<View>(R.id.store_loader).visibility = View.GONE
            firstTimeLayout.findViewById<View>(R.id.location_complete).visibility = View.VISIBLE
            firstTimeLayout.findViewById<View>(R.id.location_error).visibility = View.VISIBLE
            firstTimeLayout.findViewById<View>(R.id.location_success).visibility = View.GONE
        }
    }

    /**
     * First start only: shows the store nearest to the user and selects it. Without a known
     * location the error text is shown and the store stays as it is.
     */
    private fun generateFirstTimeBanner() {
        firstTimeLayout.visibility = View.VISIBLE
        // The flag is set before the request, so the banner never comes back, even if loading the
        // places fails.
        navigationViewModel.sharedPrefsUtil.locationPopupShownBefore = true
        // The location is read once here. When it is null, the places are replaced by an empty
        // list so the error text shows.
        val location = LocationUtil(this).lastKnownLocation
        subscription.add(navigationViewModel.placeUtil.getPlaces()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ places ->
                    showFirstTimeStoreResult(if (location != null) places else emptyList())
                    // selectedStore is captured now, so the delayed block uses the result of this
                    // response.
                    val nearest = selectedStore
                    // The result stays readable for a moment before the banner collapses.
                    firstTimeLayout.postDelayed({
                        animateOut()
                        // The store changes only when the nearest store's uuid differs from the
                        // current selection. If they match, the banner just collapses.
                        if (nearest != null && nearest.uuid != navigationViewModel.placeUtil.selectedPlace?.uuid) {
                            // changeStore saves the place and raises the theme flag; the restart
                            // then shows Home in the new store's colours.
                            subscription.add(navigationViewModel.placeUtil.changeStore(nearest)
                                    .subscribe({ checkThemeChange() }, {
                                        Toast.makeText(this, R.string.error_perform_action, Toast.LENGTH_LONG).show()
                                    }))
                        }
                    }, FIRST_TIME_BANNER_DURATION_MS)
                }, {
                    // A failed request shows the error text and collapses the banner after the
                    // same delay.
                    showFirstTimeStoreResult(emptyList())
                    firstTimeLayout.postDelayed({ animateOut() }, FIRST_TIME_BANNER_DURATION_MS)
                }))
    }

    private fun showTransitionDialogIfNeeded() {
        // Runs only when a place is selected. Any returned action is shown as a landing popup and
        // then marked as shown through the service.
        navigationViewModel.placeUtil.selectedPlace?.let { selected ->
            subscription.add(storeTransitionService.getAction(selected)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ transitionAction ->
                        transitionAction.show(StoreTransitionLinkSource.LANDING_POPUP,
                                supportFragmentManager)
                        storeTransitionService.markPopupShown(transitionAction)
                    }, {
                        // The transition popup is optional, so a failed lookup shows nothing.
                    }))
        }
    }
}
