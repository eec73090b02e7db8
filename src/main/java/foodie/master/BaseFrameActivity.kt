/*
 * Hosts the shared chrome for activities that extend it: a left navigation drawer, a right drawer,
 * a popover that slides up from below the screen, a floating search bar, and a store header shown
 * in both the drawer and the toolbar. The left drawer has three levels (0 main menu, 1 categories,
 * 2 subcategories). The current level and selection live in menuUtil, and each level change
 * installs a new BaseRowAdapter on mDrawerList. A row click goes to selectDrawerItem, which
 * matches the row text against string resources and either calls actionUtil or moves between
 * category levels, fetching subcategories from foodieApiUtil. onResume rebuilds the adapter
 * through loadLanguage and runs setupDrawerMenu once, guarded by drawerSetupReady.
 */
package foodie.master

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import barcodereader.BarcodeCaptureActivity

import com.arlib.floatingsearchview.FloatingSearchView
import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso

import foodie.InternalConfig
import foodie.apiresponses.category.CategoryData
import foodie.apiresponses.category.Children
import foodie.apiresponses.store.Place
import foodie.login.ExternalAuthFragment
import foodie.login.LoginWebview
import foodie.search.SearchCallbackAdapter
import foodie.util.ActionUtil
import foodie.util.LocationService
import foodie.util.MenuUtil
import foodie.util.PermissionManager
import foodie.util.RetryWithDelayObservable
import foodie.views.SnaviView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

open class BaseFrameActivity : MainBaseActivity(), LoginWebview.LoginWebInterface
{
    // Created on first access. The drawer level, selection and category lists read throughout this
    // class live on this instance, but initFirstLevelMenuItems and the row click listener build
    // their own separate MenuUtil objects.
    val menuUtil: MenuUtil by lazy {
        MenuUtil(this)
    }

    // Resolved once on first use, so the first use must come after setContentView in onCreate.
    private val mDrawerList: ListView by lazy {
        findViewById<ListView>(R.id.left_drawer)
    }

    // Both store bars use the same child ids, so each lookup first finds the parent bar (toolbar
    // or drawer) and then searches inside it to reach the right copy.
    private val toolStoreName by lazy {
        findViewById<View>(R.id.toolbarStorebar).findViewById<TextView>(R.id.storeName)
    }

    private val toolOpeningHours by lazy {
        findViewById<View>(R.id.toolbarStorebar).findViewById<TextView>(R.id.openingHours)
    }

    private val toolStoreLogo by lazy {
        findViewById<View>(R.id.toolbarStorebar).findViewById<ImageView>(R.id.storeLogo)
    }

    private val toolStoreLoader by lazy {
        findViewById<View>(R.id.toolbarStorebar).findViewById<LinearLayout>(R.id.storeLoader)
    }

    // The drawer copies of the store header views, looked up inside drawerStorebar.
    private val storeName by lazy {
        findViewById<View>(R.id.drawerStorebar).findViewById<TextView>(R.id.storeName)
    }

    private val openingHours by lazy {
        findViewById<View>(R.id.drawerStorebar).findViewById<TextView>(R.id.openingHours)
    }

    private val storeLogo by lazy {
        findViewById<View>(R.id.drawerStorebar).findViewById<ImageView>(R.id.storeLogo)
    }

    private val storeLoader by lazy {
        findViewById<View>(R.id.drawerStorebar).findViewById<LinearLayout>(R.id.storeLoader)
    }

    // Assigned only by initDrawerAdapter when a profile exists, and read by goBack and by the
    // main-menu adapter; reading it before that assignment throws.
    private lateinit var mDrawerTitles: Array<String>
    private var isMenuDisabled: Boolean = false

    // Set to true at the end of setupDrawerMenu. It stops onResume from setting up again and
    // decides whether loadLanguage may push the rebuilt adapter into the list.
    var drawerSetupReady = false
    // The fragment most recently passed to pushFragment.
    var mContent: Fragment? = null

    // When false, setupDrawerMenu returns before touching any drawer view.
    private var useNavigationDrawer = true
    // Number of category names spliced into the main-menu titles: 4 when there are more than 6
    // first-level names, otherwise 0. It is passed to BaseRowAdapter.
    private var mainMenuCategoryElementsCount: Int = 0

    /* Categories */
    private lateinit var drawerIconSection1: TypedArray

    // The adapter currently shown in mDrawerList; it is replaced on every level change and
    // language reload.
    private var adapter: BaseRowAdapter? = null
    private var mDrawerToggle: ActionBarDrawerToggle? = null
    private var toolBar: Toolbar? = null

    // selectedCategory is the level-1 category whose children are being requested, and
    // selectedProductCategory is the category whose products get loaded.
    private var selectedCategory: Children? = null
    private var selectedProductCategory: Children? = null

    // Drawables for level 1 and level 2 rows, index-parallel to categoryNames and
    // subCategoryNames.
    lateinit var productCategoriesImages: Array<Drawable>
    lateinit var productSubCategoriesImages: Array<Drawable>
    private lateinit var categoryNames: Array<String>

    private var storeDetailsLayout: View? = null

    // Attached to the drawer store bar in setupDrawerMenu, so tapping the store header opens the
    // store list.
    private val onClickListener = View.OnClickListener {
        ActionUtil(this).loadStoresList()
    }

    // Holds the places request started in onCreate so it is disposed in onDestroy.
    private var subscription = CompositeDisposable()
    private lateinit var subCategoryNames: Array<String>
    // Lets onBackPressed close the popover before leaving the activity.
    private var isPopOverOpen: Boolean = false

    private var dropdownVisible: Boolean = false
    // Filled from the display in onCreate before initPopover reads screenHeight.
    private var screenHeight: Int = 0
    private var screenWidth: Int = 0
    private lateinit var drawerIconsSection2: TypedArray

    // initScreenDimensions must run before initPopover, because the popover's hidden position is
    // computed from screenHeight.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(Bundle())
        setContentView(R.layout.activity_master_fragment_no_scroll)

        initScreenDimensions()
        initPopover()
        initPlaces()
    }

    // The language and adapter reload runs on every resume. Until drawerSetupReady is true,
    // setupDrawerMenu also runs, so on the first resume initDrawerAdapter is called twice: once
    // through loadLanguage and once inside setup.
    override fun onResume() {
        super.onResume()
        loadLanguage()

        if(!isMenuDisabled && !drawerSetupReady) {
            Log.e("debug","onresume setupdrawermenu")
            setupDrawerMenu()
        }
    }

    // Location updates resume only when the service instance exists and reports that it was
    // tracking.
    override fun onRestart() {
        super.onRestart()
        val instance = LocationService.getInstance(this)

        if(instance != null && instance.isTracking){
            instance.startListener()
        }
    }

    // Ends the inherited rxBusDisposable when the activity stops, skipping it when it is null or
    // already disposed.
    override fun onStop() {
        super.onStop()
        if(rxBusDisposable != null && !rxBusDisposable!!.isDisposed){
            rxBusDisposable!!.dispose()
        }
    }

    // On a first launch onPostCreate runs before onResume has created mDrawerToggle, so this block
    // is skipped; it only syncs a toggle that already exists.
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle?.let { t ->
            t.isDrawerIndicatorEnabled = true
            t.syncState()
        }
    }

    // Checks in priority order: pop a fragment (also unlocking the right drawer), then close the
    // left drawer, then the right drawer, then the popover. The default back action runs only when
    // none of these apply.
    override fun onBackPressed() {
        // If a fragment is on the backstack, pop the stack
        if (supportFragmentManager.backStackEntryCount > 0) {
            lockDrawerRight(false)
            supportFragmentManager.popBackStack()
        }
        else if (findViewById<DrawerLayout>(R.id.drawerLayout) != null && findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)
        }
        else if (findViewById<DrawerLayout>(R.id.drawerLayout) != null && findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.END)) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.END)
        }
        else if(isPopOverOpen){
            closePopOver()
        }
        else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        /* Dispose subscription */
        subscription.dispose()
    }

    // The login web view reports its authorization code here. The code goes to a new
    // ExternalAuthFragment under the key "code" after the whole back stack is popped inclusively.
    override fun onLoginSuccess(code: String) {
        val externalAuthFragment = ExternalAuthFragment()
        val args = Bundle()
        args.putString("code", code)
        externalAuthFragment.arguments = args

        // First remove the login from backstack as we just logged in...
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        pushFragment(externalAuthFragment, "")
    }

    // Rebuilds the adapter from the current locale's strings. It is attached to the list only
    // after setup, because before that initDrawerList attaches it.
    override fun loadLanguage()
    {
        super.loadLanguage()
        initDrawerAdapter()
        if (drawerSetupReady) {
            mDrawerList.adapter = adapter
        }
    }

    fun showLoadingIndicator(){
        findViewById<View>(R.id.progressLoaderBar).visibility = View.VISIBLE
    }

    fun hideLoadingIndicator(){
        findViewById<View>(R.id.progressLoaderBar).visibility = View.GONE
    }

    // Reads the default display's size in pixels.
    private fun initScreenDimensions() {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        screenHeight = displayMetrics.heightPixels
        screenWidth = displayMetrics.widthPixels
    }

    /* The popover starts hidden below the bottom of the screen */
    private fun initPopover(){
        // Places the full-size popover at screenHeight + 50 pixels, for example 1970 on a
        // 1920-pixel screen, so it sits entirely below the visible area until openPopOver animates
        // translationY to 0.
        val linearLayoutParam = DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        findViewById<LinearLayout>(R.id.popoverLayout).layoutParams = linearLayoutParam
        findViewById<LinearLayout>(R.id.popoverLayout).y = (screenHeight + 50).toFloat()
    }

    // Places are requested with the flag true on an IO thread and stored into the inherited places
    // field on the main thread.
    private fun initPlaces(){
        subscription.add(placeUtil.getPlaces(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { places -> this.places = places })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results with no data or with RESULT_CANCELED are ignored; the rest are routed by request
        // code to the SMS or email contact handlers.
        if(data != null && resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == CONTACTS_REQUEST_SMS) {
                checkSmsRequestResult(resultCode, data)
            }

            else if (requestCode == CONTACTS_REQUEST_EMAIL) {
                checkEmailRequestResult(resultCode, data)
            }
        }
    }

    // Opens or closes whichever drawer matches the given Gravity side.
    fun toggleDrawer(gravity: Int, isOpen: Boolean)
    {
        if(isOpen)
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(gravity)
        else
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(gravity)
    }

    // Locking keeps the left drawer closed and blocks swipe-opening it; unlocking restores both.
    // Only the leftDrawerView is affected.
    fun lockDrawerLeft(lock: Boolean)
    {
        if(lock)
            findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById<LinearLayout>(R.id.leftDrawerView))
        else
            findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, findViewById<LinearLayout>(R.id.leftDrawerView))
    }

    fun lockDrawerRight(lock: Boolean)
    {
        if(lock)
            findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById<LinearLayout>(R.id.rightDrawerView))
        else
            findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, findViewById<LinearLayout>(R.id.rightDrawerView))
    }

    // Applies the lock mode to every drawer of the layout at once.
    fun lockDrawer(lock: Boolean)
    {
        if(lock)
            findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        else
            findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    // Both drawers report through the same toggle. A drawer whose left edge is past 0 is the end
    // (right) drawer, which hides the hamburger indicator and closes the left drawer. Otherwise
    // the right drawer is closed, the indicator is restored and the remembered row is checked
    // again.
    internal fun drawerOpened(drawerView: View) {
        initConfig()

        if (drawerView.left > 0) {
            mDrawerToggle!!.isDrawerIndicatorEnabled = false
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)
            return
        }

        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.END)
        mDrawerToggle!!.isDrawerIndicatorEnabled = true

        /* If menu is opened again, select currently selected item */
        if (menuUtil.currentSelectedDrawer >= 0) {
            mDrawerList.setItemChecked(menuUtil.currentSelectedDrawer, true)
        }

        adapter?.notifyDataSetChanged()
    }

    fun drawerClosed(){

    }

    // The popover holds a single child; any previous content is removed first.
    fun loadViewToPopOver(v: View)
    {
        findViewById<LinearLayout>(R.id.popoverLayout).removeAllViews()
        findViewById<LinearLayout>(R.id.popoverLayout).addView(v)
    }

    // Slides the popover from its hidden offset back to its laid-out position.
    fun openPopOver(){
        findViewById<LinearLayout>(R.id.popoverLayout).animate().translationY(0f)
        isPopOverOpen = true
    }

    // Slides the popover down by its own height. It also unlocks the right drawer that
    // loadSnaviView locked and lets subclasses react through onPopOverClosed.
    fun closePopOver(){
        initConfig()
        findViewById<LinearLayout>(R.id.popoverLayout).animate().translationY(findViewById<LinearLayout>(R.id.popoverLayout).height.toFloat())

        isPopOverOpen = false
        lockDrawerRight(false)
        onPopOverClosed()
    }

    // Empty hook that subclasses override to act after the popover slides away.
    open fun onPopOverClosed()
    {

    }

    // One SearchCallbackAdapter serves as the query, search and focus listener. The menu button
    // opens the drawer. The scanner item starts BarcodeCaptureActivity when camera permission is
    // already granted, and otherwise only requests the permission.
    fun setupSearch(){
        val callback = SearchCallbackAdapter(this, findViewById<FloatingSearchView>(R.id.floatingSearchView))

        findViewById<FloatingSearchView>(R.id.floatingSearchView).setOnQueryChangeListener(callback)
        findViewById<FloatingSearchView>(R.id.floatingSearchView).attachNavigationDrawerToMenuButton(findViewById<DrawerLayout>(R.id.drawerLayout))
        findViewById<FloatingSearchView>(R.id.floatingSearchView).setOnSearchListener(callback)
        findViewById<FloatingSearchView>(R.id.floatingSearchView).setSearchHint(resources.getString(R.string.search_hint))
        findViewById<FloatingSearchView>(R.id.floatingSearchView).setOnFocusChangeListener(callback)

        findViewById<FloatingSearchView>(R.id.floatingSearchView).setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_scanner) {
                val mPermissionManager = PermissionManager(this)
                if (mPermissionManager.checkPermission(PermissionManager.PERMISSION_CAMERA)) {
                    startActivity(Intent(this, BarcodeCaptureActivity::class.java))
                } else {
                    mPermissionManager.requestPermission(PermissionManager.PERMISSION_CAMERA)
                }
            }
        }
        hideSoftInput(true)
    }

    // Rows are identified by their displayed text, so titles must equal these localized strings
    // exactly. The checks are independent ifs, so several can fire for one text. Back returns
    // before selection is stored, and the products entry always returns because
    // groceriesMenuItemSelected returns true.
    private fun selectDrawerItem(drawerItem: String, position: Int) {
        if (drawerItem.contentEquals(resources.getString(R.string.reservation))) {
            actionUtil.loadSlotReservation()
        }

        if (drawerItem.contentEquals(getString(R.string.login))) {
            loginMenuItemSelected()
        }

        if (drawerItem.contentEquals(resources.getString(R.string.rating_customer_service))) {
            actionUtil.loadCustomerSupportView()
        }

        if (drawerItem.contentEquals(resources.getString(R.string.snavi))) {
            loadSnaviView()
        }

        if (drawerItem.contentEquals(resources.getString(R.string.order_history))) {
            actionUtil.loadOrderHistory()
        }

        if (drawerItem.contentEquals(resources.getString(R.string.recipes))) {
            actionUtil.loadRecipeList()
        }

        if (drawerItem.contentEquals(resources.getString(R.string.back)) || drawerItem.contentEquals(resources.getString(R.string.back_to_main_menu)))
        {
            goBack()
            return
        }

        if (drawerItem.contentEquals(resources.getString(R.string.products_categories))) {
            if (groceriesMenuItemSelected()) {
                return
            }

            if (selectedProductCategory != null) {
                actionUtil.loadProductList(selectedProductCategory!!.id, selectedProductCategory!!.name)
            }
        }

        // Level 0 can also be login, but we dont want to check selected from login item, as we "transition" to login page
        if (!drawerItem.contentEquals(resources.getString(R.string.login))) {
            // Records the row position in menuUtil and checks it in the list.
            setSelectedDrawerItem(position, true)
        }

        if (drawerItem.contentEquals(resources.getString(R.string.front_page))) {
            actionUtil.loadHome()
        }

        if (drawerItem.contentEquals(resources.getString(R.string.brands))) {
            actionUtil.loadBrandList()
        }

        if (drawerItem.contentEquals(resources.getString(R.string.favorites))) {
            actionUtil.loadFavourites()
        }

        if (drawerItem.contentEquals(resources.getString(R.string.recipes_suggestion))) {
            actionUtil.loadSuggestions(profile!!)
        }

        if (drawerItem.contentEquals(resources.getString(R.string.stores))) {
            actionUtil.loadStoresList()
        }

        // Check for categories
        if (!drawerItem.contentEquals(resources.getString(R.string.favorites)) &&
                !drawerItem.contentEquals(resources.getString(R.string.recipes_suggestion)) &&
                !drawerItem.contentEquals(resources.getString(R.string.front_page))) {
            // A true result means the text was a first-level category that was already handled
            // (products loaded or subcategories requested), so the title and drawer close below
            // are skipped.
            if (checkForSubCategories(drawerItem, position)) {
                return
            }
        }

        // Non-category rows end by showing their text as the title and closing the left drawer.
        title = drawerItem

        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<LinearLayout>(R.id.leftDrawerView))
    }

    // Does nothing without an access token. Otherwise a full-size SnaviView is built with the
    // token and shown in the popover, with the right drawer locked until closePopOver unlocks it.
    private fun loadSnaviView()
    {
        if (sharedPrefsUtil.getAccessToken() != null)
        {
            val snavi =  SnaviView(this, sharedPrefsUtil.getAccessToken()!!)
            snavi.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            lockDrawerRight(true)
            loadViewToPopOver(snavi)
            openPopOver()
        }
    }

    // Registers this activity as the callback so onLoginSuccess receives the code. The URL is
    // passed under "target_url", and the fragment is pushed with tag "LoginWebview".
    private fun openLoginWebview(targetUrl: String) {
        val loginWebview = LoginWebview()
        loginWebview.setLoginWebInterface(this)

        val args = Bundle()
        args.putString("target_url", targetUrl)
        loginWebview.arguments = args

        pushFragment(loginWebview, "LoginWebview")
    }

    private fun openLoginView() {
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<LinearLayout>(R.id.leftDrawerView))
        openLoginWebview(InternalConfig.getExternalAuthUrl())
    }

    // A missing or anonymous profile opens the login web view; a signed-in profile opens the
    // SnaviView popover instead.
    fun loginMenuItemSelected(){

        if (profile == null || userUtil.isAnonymous(profile)) {
            openLoginView()
        } else {
            loadSnaviView()
        }
    }

    // Switches the drawer to the first-level category list. Returning true tells selectDrawerItem
    // to stop there.
    fun groceriesMenuItemSelected() : Boolean{
        menuUtil.currentDrawerCategoryLevel = 1
        setAdapter(menuUtil.currentDrawerCategoryLevel)
        return true
    }

    // First-level names come from getCategoryNames(false) and second-level names from
    // getCategoryNames(true). A first-level name moves the drawer to level 2 and fetches its
    // children, or loads products if already at level 2. A second-level name loads that
    // subcategory's products by row position and returns false, so the caller sets the title and
    // closes the drawer.
    fun checkForSubCategories(drawerItem: String, position: Int) : Boolean{
        if (menuUtil.getCategoryNames(false)!!.contains(drawerItem)) {
            if (menuUtil.currentDrawerCategoryLevel == 2) {
                selectedProductCategory = selectedCategory
                if (selectedProductCategory != null) {
                    actionUtil.loadProductList(selectedProductCategory!!.id, selectedProductCategory!!.name)
                }

                title = drawerItem
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<LinearLayout>(R.id.leftDrawerView))
            } else {
                if (menuUtil.currentDrawerCategoryLevel == 0) {
                    // Coming from level 0 means a category spliced into the main menu was tapped,
                    // so goBack and loadSubcat later return straight to the main menu.
                    menuUtil.transitionedFromMainMenu = true
                }

                menuUtil.currentDrawerCategoryLevel = 2
                val cats = menuUtil.getCategoryObjects(false)[2] as ArrayList<Children>
                // single throws when no category, or more than one, has exactly this name.
                selectedCategory = cats.single { it.name == drawerItem }
                loadSubcat(selectedCategory!!)
            }

            return true
        }
        else if(menuUtil.getCategoryNames(true) != null && menuUtil.getCategoryNames(true)!!.contains(drawerItem))
        {
            val cats: ArrayList<Children> = menuUtil.getCategoryObjects(true)[2] as ArrayList<Children>
            // Row 0 of the second-level list is the Back row, so row n maps to category n-1; for
            // example, tapping row 3 selects cats[2].
            selectedProductCategory = cats[position - 1]
            if(selectedProductCategory != null) {
                val country = profile!!.country
                actionUtil.loadProductList(selectedProductCategory!!.id, selectedProductCategory!!.name)
            }
        }

        return false
    }

    // Back steps up one level. From level 1 the main menu returns and the level becomes 0. From
    // level 2 entered via the main menu, the main menu returns and the level drops twice (2 to 0).
    // From level 2 otherwise, the first-level names return without images and the level becomes 1.
    private fun goBack() {
        selectedCategory = null

        var level = menuUtil.currentDrawerCategoryLevel
        if (level == 1) {
            adapter = BaseRowAdapter(this,
                    R.layout.drawer_row_v2,
                    mDrawerTitles,
                    drawerIconSection1,
                    drawerIconsSection2,
                    mainMenuCategoryElementsCount)
        }
        if (level == 2) {
            if (menuUtil.transitionedFromMainMenu) {
                adapter = BaseRowAdapter(this,
                        R.layout.drawer_row_v2,
                        mDrawerTitles,
                        drawerIconSection1,
                        drawerIconsSection2,
                        mainMenuCategoryElementsCount)

                menuUtil.transitionedFromMainMenu = false
                level -= 1
            } else {

                adapter = BaseRowAdapter(this,
                        R.layout.drawer_row_v2,
                        menuUtil.getCategoryNames(false),
                        null,
                        1)
            }
        }

        level -= 1
        menuUtil.currentDrawerCategoryLevel = level

        adapter!!.notifyDataSetChanged()
        mDrawerList.adapter = adapter
    }

    // Nothing happens when the data or its children are null. Level 1 rows are built after a CMS
    // request, while level 2 rows are built immediately.
    fun populateCategory(categoryData: CategoryData?, level: Int) {

        if (categoryData != null && categoryData.children != null) {
            val firstLevelChilds: ArrayList<Children> = categoryData.children as ArrayList<Children>

            if (level == 1) {
                initCategoriesFromCms(firstLevelChilds, 3)
            }

            if (level == 2) {
                initSecondLevelMenuItems(firstLevelChilds)
            }
        }
    }

    private fun initCategoriesFromCms(topList: ArrayList<Children>, specialItems: Int)
    {
        // The CMS response, when present, is handed to cmsUtil for category images. The
        // first-level rows are built either way, so a null response still yields a menu, just
        // without CMS images.
        cmsUtil.fetchCategories()!!
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({ categoryResponse ->

                    if(categoryResponse != null) {
                        /* Pass response to cms utils */
                        cmsUtil.retrieveCategoryImages(categoryResponse)
                    }
                    /* Initiate anyways */
                    initFirstLevelMenuItems(topList, specialItems)
                })
    }

    // The first three rows are fixed: back to main menu, favorites and recipe suggestions.
    // Categories start at index specialItems; for example, with 5 categories and specialItems 3
    // there are 8 rows and category i lands on row i+3. The "n = k" placeholders are all
    // overwritten when specialItems is 3. Images are kept as name strings, with an empty string
    // for a category that has no CMS image.
    private fun initFirstLevelMenuItems(topList: ArrayList<Children>, specialItems: Int) {
        val positions = topList.size + specialItems
        val categoryImages = ArrayList<String>()
        categoryNames = Array(positions) { n -> "n = $n" }
        productCategoriesImages = arrayOfNulls<Drawable>(positions) as Array<Drawable>

        productCategoriesImages[0] = resources.getDrawable(R.drawable.chevron_left)
        categoryImages.add("chevron_left")
        categoryNames[0] = resources.getString(R.string.back_to_main_menu)

        productCategoriesImages[1] = resources.getDrawable(R.drawable.favourite)
        categoryImages.add("favourite_on")
        categoryNames[1] = resources.getString(R.string.favorites)

        productCategoriesImages[2] = resources.getDrawable(R.drawable.favourite)
        categoryImages.add("ic_suggestions")
        categoryNames[2] = resources.getString(R.string.recipes_suggestion)

        for (i in 0..(topList.size - 1)) {
            productCategoriesImages[i + specialItems] = resources.getDrawable(R.drawable.ic_star)
            categoryNames[i + specialItems] = topList[i].name

            /* Fetch category images from the cms */
            val imagesFromCms = MenuUtil(this).categoryImagesFromCms

            if (imagesFromCms.containsKey(topList[i].id)) {
                categoryImages.add(imagesFromCms[topList[i].id]!!)
            } else {
                categoryImages.add("")
            }
        }

        menuUtil.setCategoryObjects(categoryNames, categoryImages, topList, false)
    }

    // Row 0 is Back and every subcategory follows with the star icon. For example, 4 subcategories
    // give 5 rows. Unlike level 1, images are stored as drawable resource ids and registered with
    // the second-level flag true.
    private fun initSecondLevelMenuItems(topList: ArrayList<Children>) {
        val positions = 1 + topList.size
        var categoryImages = IntArray(positions)
        subCategoryNames = Array(positions) { n -> "n = $n" }
        productSubCategoriesImages = arrayOfNulls<Drawable>(positions) as Array<Drawable>

        productSubCategoriesImages[0] = resources.getDrawable(R.drawable.chevron_left)
        categoryImages[0] = R.drawable.chevron_left
        subCategoryNames[0] = resources.getString(R.string.back)

        for (i in 0..(topList.size - 1)) {
            productSubCategoriesImages[i + 1] = resources.getDrawable(R.drawable.ic_star)
            subCategoryNames[i + 1] = topList[i].name
            categoryImages[i + 1] = R.drawable.ic_star
        }
        menuUtil.setCategoryObjects(subCategoryNames, categoryImages, topList, true)
    }

    private fun loadSubcat(child: Children) {
        // Fetches the children of the category id as a string, and failed requests go through
        // RetryWithDelayObservable before any error is logged. The level is read after
        // checkForSubCategories set it to 2, so the rows are built and shown as level 2. An empty
        // child list means the category is a product list: products load and the level returns to
        // 0 or 1.
        foodieApiUtil.getCategories("" + child.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({ (_, categories) ->
                    selectedProductCategory = selectedCategory
                    /* This is the subcategory receiver
                    * If the category did not contain sub categories, they must be products. But
                    * we are not sure yet.
                    * */
                    val currentLevel = menuUtil.currentDrawerCategoryLevel
                    /* Subcategory did not exist, therefore, products are the subcategory */
                    if (categories.children.isEmpty()) {
                        menuUtil.currentDrawerCategoryLevel = if (menuUtil.transitionedFromMainMenu) 0 else 1
                        menuUtil.transitionedFromMainMenu = false
                        if (selectedProductCategory != null) {
                            actionUtil.loadProductList(selectedProductCategory!!.id, selectedProductCategory!!.name)
                        }
                        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<LinearLayout>(R.id.leftDrawerView))
                    } else {

                        /* Subcategories exist: show them in the drawer */
                        populateCategory(categories, currentLevel)
                        setAdapter(currentLevel)
                    }
                }, { e -> Log.e("loadSubcat", e.message, e) })
    }

    // Only levels 1 and 2 build a new adapter; any other value reuses the current one, which must
    // already exist for the !! below.
    private fun setAdapter(categoryLevel: Int){
        if (categoryLevel == 1) {
            adapter = BaseRowAdapter(this,
                    R.layout.drawer_row_v2,
                    menuUtil.getCategoryNames(false),
                    menuUtil.getCategoryImages(false),
                    1)
        }

        if (categoryLevel == 2) {
            adapter = BaseRowAdapter(this,
                    R.layout.drawer_row_v2,
                    menuUtil.getCategoryNames(true),
                    menuUtil.getCategoryImages(true),
                    2)
        }

        adapter!!.notifyDataSetChanged()
        mDrawerList.adapter = adapter
    }

    /* Fragments */
    fun pushFragment(fragment: Fragment, tag: String) {
        // Replaces the content frame's fragment with slide animations and does not add the
        // transaction to the back stack. commit() is asynchronous, so the back stack count read
        // next reflects the state before this push.
        mContent = fragment

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right)
        fragmentTransaction.replace(R.id.contentFrameLayout, fragment, tag).commit()

        if (findViewById<FloatingSearchView>(R.id.floatingSearchView) != null && fragmentManager.backStackEntryCount > 0) {
            findViewById<FloatingSearchView>(R.id.floatingSearchView).setLeftActionMode(3)
        }

        hideSoftInput(false)
    }

    // Order matters: store header first, then the adapter (which needs profile data), then the
    // right-drawer lock, the list binding to that adapter, and the toggle. The toggle is
    // registered as a drawer listener, so drawerOpened runs on every open.
    fun setupDrawerMenu() {

        if (!useNavigationDrawer) {
            return
        }

        initStore()
        initDrawerAdapter()
        lockDrawerRight(true)
        initDrawerList()
        initDrawerToggle()

        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(mDrawerToggle!!)

        val storeBar = findViewById<View>(R.id.drawerStorebar)
        storeBar.setOnClickListener(onClickListener)

        drawerSetupReady = true
    }

    private fun initDrawerToggle(){
        // Forwards drawer open and close events to this activity's drawerOpened and drawerClosed.
        mDrawerToggle = object : ActionBarDrawerToggle(this,
                findViewById<DrawerLayout>(R.id.drawerLayout),
                toolBar,
                R.string.drawer_open,
                R.string.drawer_close) {

            override fun onDrawerOpened(drawerView: View) {
                this@BaseFrameActivity.drawerOpened(drawerView)
            }

            override fun onDrawerClosed(drawerView: View) {
                this@BaseFrameActivity.drawerClosed()
            }
        }
    }

    private fun initDrawerList(){
        // On a click the row is marked selected. At level 1 its progress spinner is shown while
        // the category loads, and the adapter's item text is dispatched to selectDrawerItem.
        mDrawerList.adapter = adapter

        mDrawerList.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            view.isSelected = true
            view.isActivated = true

            if (menuUtil.currentDrawerCategoryLevel == 1) {
                MenuUtil(this).getViewByPosition(position, mDrawerList).findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }

            adapter?.getItem(position)?.let { item ->
                selectDrawerItem(item, position)
            }
        }
    }

    fun setSelectedDrawerItem(position: Int, open: Boolean) {

        // Negative positions are ignored. Clearing resets the stored selection to -1 and unchecks
        // positions 0 to childCount-1, where childCount counts only the rows currently laid out.
        if (position < 0) return

        if (!open) {
            menuUtil.currentSelectedDrawer = -1
            val childCount = mDrawerList.childCount
            if (childCount > 0)
                for (i in 0..childCount - 1)
                    mDrawerList.setItemChecked(i, false)
        } else {
            menuUtil.currentSelectedDrawer = position
            mDrawerList.setItemChecked(menuUtil.currentSelectedDrawer, true)
        }
    }

    private fun initDrawerAdapterForUser() {

        // Keeps the drawer on the level the user was at when the adapter is rebuilt, such as after
        // a language change, as long as that level has images stored. Otherwise it falls back to
        // the main menu.
        adapter = if (menuUtil.getCategoryImages(true).isNotEmpty() && menuUtil.currentDrawerCategoryLevel == 2) {
            BaseRowAdapter(this,
                    R.layout.drawer_row_v2,
                    menuUtil.getCategoryNames(true),
                    menuUtil.getCategoryImages(true),
                    2)
        }else if (menuUtil.getCategoryImages(false).isNotEmpty() && menuUtil.currentDrawerCategoryLevel == 1) {
            BaseRowAdapter(this,
                    R.layout.drawer_row_v2,
                    menuUtil.getCategoryNames(false),
                    menuUtil.getCategoryImages(false),
                    1)
        }else{
            BaseRowAdapter(this,
                    R.layout.drawer_row_v2,
                    mDrawerTitles,
                    drawerIconSection1,
                    drawerIconsSection2,
                    mainMenuCategoryElementsCount)
        }

        adapter!!.notifyDataSetChanged()
    }

    private fun initDrawerAdapter(){
        // Section icons are always reloaded from resources. Without a profile nothing else changes
        // and the previous adapter stays. Any exception, including a null category list hitting
        // !!, is logged and swallowed.
        try {
        val res: Resources = resources

        /* Retrieve icons from resources */
        drawerIconSection1 = res.obtainTypedArray(R.array.drawer_icons_section_1)
        drawerIconsSection2 = res.obtainTypedArray(R.array.drawer_icons_section_2)

        if (profile != null) {
            // Sub-customers get their own title and icon arrays and no spliced categories.
            if (isSubCustomer) {
                drawerIconSection1 = res.obtainTypedArray(R.array.drawer_icons_subcustomer)
                mDrawerTitles = res.getStringArray(R.array.drawer_titles_subcustomer)
            } else {
                if(menuUtil.getCategoryNames(false)!!.size > 6){

                    // With more than 6 first-level names, indices 3..6 are spliced in: the first
                    // four real categories after the three fixed rows. For example, 10 names add
                    // indices 3, 4, 5 and 6 between the menu items and section 2.
                    mainMenuCategoryElementsCount = 4
                    mDrawerTitles = menuUtil.menuItems.toTypedArray()+
                                    menuUtil.getCategoryNames(false)!!.slice(3..6)+
                                    res.getStringArray(R.array.drawer_titles_section_2)
                }else{
                    mainMenuCategoryElementsCount = 0
                    mDrawerTitles = menuUtil.menuItems.toTypedArray() +
                                    res.getStringArray(R.array.drawer_titles_section_2)
                }
            }
            initDrawerAdapterForUser()
        }

        }catch(e: Exception){
            Log.e("initDrawerAdapter",e.message,e)
        }
    }

    private fun initStore(){
        // Without a profile the store header is left unchanged.
        if(profile == null){return}

        val selectedPlace = placeUtil.selectedPlace
        // With a selected place the loaders are hidden and the header is filled. Opening times are
        // requested here and also inside updateStoreColors. Without a place the loaders stay
        // visible while userUtil checks for the right store.
        if (selectedPlace != null) {
            showStoreLoader(false)

            updateStoreColors(selectedPlace)
            updateStoreName(selectedPlace)
            updateStoreLogo(selectedPlace)
            fetchOpeningTimes(selectedPlace)
            setupSearch()

            findViewById<View>(R.id.toolbarStorebar).setOnClickListener {
                actionUtil.loadStoresList()
            }

        }else{
            showStoreLoader(true)
            userUtil.checkForCorrectStore(selectedPlace, profile)
        }
    }

    private fun updateStoreColors(place: Place) {
        // checkTheme runs first so placeTheme is current. The main color fills both bars and the
        // secondary color is used for their text.
        checkTheme()
        findViewById<View>(R.id.drawerStorebar).setBackgroundColor(placeTheme.mainColor)
        storeName.setTextColor(placeTheme.secondaryColor)
        openingHours.setTextColor(placeTheme.secondaryColor)

        /* Toolbar store bar */
        findViewById<View>(R.id.toolbarStorebar).setBackgroundColor(placeTheme.mainColor)
        toolStoreName.setTextColor(placeTheme.secondaryColor)
        toolOpeningHours.setTextColor(placeTheme.secondaryColor)

        fetchOpeningTimes(place)
    }

    private fun fetchOpeningTimes(place: Place) {
        // Only a non-empty result replaces the place's opening times, updates
        // placeDataUtil.selectedPlace and refreshes the header. A null or empty result leaves the
        // old text, and failures are only logged.
        retailerApiUtil.getPlaceOpeningTimes(place.uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response -> if(response != null && response.openingTimes.isNotEmpty()){
                        /* Update place */
                        place.openingTimes = response.openingTimes
                        placeDataUtil.selectedPlace = place

                        updateStoreOpeningTimes(place)
                    }}, { e -> Log.e("fetchOpeningTimes", e.message, e) })
    }

    private fun updateStoreOpeningTimes(place: Place) {

        // If building today's opening string throws, both hour labels are cleared to empty text
        // rather than keeping stale hours.
        try {
            val openingString = placeUtil.getDisplayableOpeningStringForToday(place)

            openingHours.text = openingString
            toolOpeningHours.text = openingString

            updateStoreLogo(place)
        } catch (e: Exception) {

            openingHours.text = ""
            toolOpeningHours.text = ""

            Log.e("updateStoreOpeningTimes", e.message, e)
        }
    }

    private fun updateStoreName(store: Place) {
        storeName.text = store.name
        toolStoreName.text = store.name
    }

    private fun updateStoreLogo(place: Place) {
        // A chain whose name equals this literal, ignoring case, gets a bundled white logo. Other
        // chains load their logo URL through Picasso into both bars, and a null URL leaves the
        // current image.
        if (place.chain.name.equals("Prisma", ignoreCase = true)) {
            storeLogo.setImageResource(R.drawable.prisma_logo_white)
            toolStoreLogo.setImageResource(R.drawable.prisma_logo_white)
        } else {
            val url = place.chain.logoUrl
            if (url != null) {
                Picasso.with(this).load(url).into(storeLogo)
                Picasso.with(this).load(url).into(toolStoreLogo)
            }
        }
    }

    private fun showStoreLoader(show: Boolean){
        // Both store-bar loaders always change together.
        if(show) {
            storeLoader.visibility = View.VISIBLE
            toolStoreLoader.visibility = View.VISIBLE
        }else{
            storeLoader.visibility = View.GONE
            toolStoreLoader.visibility = View.GONE
        }
    }
}
