/*
 * Drives the app's navigation drawer: which rows it shows, how it moves between menu levels and
 * what each row click opens. The ViewModel keeps a stack of level keys in
 * menuUtil.currentDrawerCategory, whose last entry picks the rows that loadSubMenuFromStorage
 * builds into mDrawerTitles. Each rebuild ends in View.initDrawerAdapterForUser, which wraps those
 * rows in a new NavigationAdapter. The View side is implemented by the activity itself: several
 * defaults cast `this` to Context, Activity or AppCompatActivity. It also styles the drawer's
 * store bar and hosts a popover that slides in from below the screen.
 */
package foodie.navigation

import android.app.Activity
import android.app.FragmentManager
import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso
import foodie.activityInterfaces.DrawerBaseInterface
import foodie.api.DataInitializer
import foodie.apiresponses.category.Ancestor
import foodie.apiresponses.category.CategoryData
import foodie.apiresponses.category.Children
import foodie.apiresponses.store.Place
import foodie.apiresponses.store.PlaceTheme
import foodie.apiresponses.user.Profile
import foodie.cart.CartDataUtil
import foodie.login.ExternalAuthFragment
import foodie.login.LoginWebview
import foodie.profile.ProfileDataUtil
import foodie.smartcart.logger.SmartCartLogger
import foodie.smartcart.logger.SmartCartOrigin
import foodie.stores.PlaceDataUtil
import foodie.util.ActionUtil
import foodie.util.CmsUtil
import foodie.util.FoodieApiUtil
import foodie.util.FoodieImageUtil
import foodie.util.MenuUtil
import foodie.util.PlaceUtil
import foodie.util.RetailerApiUtil
import foodie.util.SharedPrefsUtil
import foodie.util.UserUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Pairs the drawer's state and logic (ViewModel) with the activity that shows it (View); each side
 * holds a reference to the other.
 */
interface NavigationInterface {
    /**
     * Most menu logic lives in default methods here; implementers supply the state, the helpers
     * and the abstract lifecycle hooks.
     */
    interface ViewModel {
        var view: View
        /**
         * Set by checkTheme and read with `!!` by View.updateDrawerStoreColors, so checkTheme must
         * have found a selected place before colours are applied.
         */
        var placeTheme: PlaceTheme?
        var selectedProductCategory: Children?
        var selectedCategory: Children?
        var productCategoriesImages: Array<Drawable>?
        var productSubCategoriesImages: Array<Drawable>?
        var adapter: NavigationAdapter?
        var mDrawerTitles: Array<Children?>?
        var categoryNames: Array<Children?>?
        var subCategoryNames: Array<Children?>?
        var dropdownVisible: Boolean
        var storeDetailsLayout: android.view.View?
        var loadedStore: Place?
        val categoryPage get() = "category"
        /**
         * Key of the root drawer level; destroyNavigation resets the stack to a list holding only
         * this value.
         */
        val homePage get() = "base"
        val context: Context
        val menuUtil: MenuUtil
        val placeUtil: PlaceUtil
        val actionUtil: ActionUtil
        val cartDataUtil: CartDataUtil
        val profileDataUtil: ProfileDataUtil
        val dataInitializer: DataInitializer
        val placeDataUtil: PlaceDataUtil
        val foodieApiUtil: FoodieApiUtil
        val retailerApiUtil: RetailerApiUtil
        val userUtil: UserUtil
        val sharedPrefsUtil: SharedPrefsUtil
        val cmsUtil: CmsUtil
        val drawerIconSection1: TypedArray
        val drawerIconsSection2: TypedArray
        val profile: Profile?
        val mainMenuCategoryElementsCount: Int

        fun initiateObservers()

        fun clearObservers()

        fun initDrawerAdapter()

        /**
         * Rebuilds mDrawerTitles from the level on top of the drawer stack, then recreates the
         * adapter. The stack must not be empty, since every branch reads its last element.
         */
        fun loadSubMenuFromStorage() {
            // Root level: the drawer holds the menu items, then section-2 items, with some
            // categories in between only when there are more than six.
            if (menuUtil.currentDrawerCategory[menuUtil.currentDrawerCategory.size - 1] == homePage) {
                val resources = context.resources
                // Getting categories data from Menu Util
                val categories = menuUtil.getCategories(categoryPage)
                // Getting drawerIconSection1 elements for resources
                val section1Images = menuUtil.drawerIconSection1
                // Sentinel passed to getResourceId; an icon that resolves to it is turned into
                // null by takeUnless, so rows without an icon get no icon.
                val defaultResource = R.drawable.empty_divider

                // The section-2 icons are index-aligned with the drawer_titles_section_2 strings:
                // title i gets icon i.
                val drawerSection2Images = resources.obtainTypedArray(R.array.drawer_icons_section_2)

                // Needs the "category" level to be loaded already (`!!`). Example: 3 menu items, 8
                // categories and 4 section-2 titles give 3 + 4 + 4 = 11 rows, because only
                // categories 0 to 3 are inserted; with 6 or fewer categories none are shown at
                // this level.
                if (categories!!.size > 6) {
                    // Menu items with their section 1 icons
                    val topMenuDrawerItems = menuUtil.menuItems.mapIndexed { i, s -> fakeChildren(s, section1Images?.getResourceId(i, defaultResource)?.takeUnless { it == defaultResource }) }.toTypedArray<Children?>()
                    // Appending the first four categories to the menu items
                    val firstPart = topMenuDrawerItems + categories.slice(0..3)
                    // Section 2 items with their icons
                    val secondPart = resources.getStringArray(R.array.drawer_titles_section_2).mapIndexed { i, s -> fakeChildren(s, drawerSection2Images.getResourceId(i, defaultResource).takeUnless { it == defaultResource }) }.toTypedArray()
                    // Concatenating both parts
                    mDrawerTitles = firstPart + secondPart
                } else {
                    // Menu items with their section 1 icons
                    val topMenuDrawerItems = menuUtil.menuItems.mapIndexed { i, s -> fakeChildren(s, section1Images?.getResourceId(i, defaultResource)?.takeUnless { it == defaultResource }) }.toTypedArray<Children?>()
                    // Section 2 items with their icons
                    val secondPart = resources.getStringArray(R.array.drawer_titles_section_2).mapIndexed { i, s -> fakeChildren(s, drawerSection2Images.getResourceId(i, defaultResource).takeUnless { it == defaultResource }) }.toTypedArray()
                    // Concatenating both parts
                    mDrawerTitles = topMenuDrawerItems + secondPart
                }
            } else {
                // Category level: three fixed rows (back to main menu, favourites, recipe
                // suggestions) come before the categories. If none are stored under this key,
                // mDrawerTitles keeps its previous rows.
                if (menuUtil.currentDrawerCategory[menuUtil.currentDrawerCategory.size - 1] == categoryPage) {
                    // Adding 3 elements: back to main menu, favourites and recipe suggestions
                    val backButton = arrayOf<Children?>(
                            fakeChildren(view.retrieveString(R.string.back_to_main_menu), R.drawable.chevron_left),
                            fakeChildren(view.retrieveString(R.string.favorites),  R.drawable.favourite_on),
                            fakeChildren(view.retrieveString(R.string.recipes_suggestion),  R.drawable.ic_suggestions))
                    // Concatenating these elements with the categories list
                    menuUtil.getCategories(categoryPage)?.let { mDrawerTitles = backButton + it }
                } else {
                    // Adding the go back element
                    val backButton = arrayOf<Children?>(
                            fakeChildren(view.retrieveString(R.string.back), R.drawable.chevron_left)
                    )
                    // Concatenating go back with the categories list
                    menuUtil.getCategories(menuUtil.currentDrawerCategory[menuUtil.currentDrawerCategory.size - 1])?.let { mDrawerTitles = backButton + it }
                }
            }
            // Pull-to-refresh is enabled only when the second row is the order-delivery entry, so
            // the drawer must hold at least two rows here; the refresh listener set in
            // initNavigation reloads active orders.
            view.drawerLayout?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshNavDrawer)?.let { v ->
                v.isEnabled = mDrawerTitles!![1]!!.name.startsWith(context.resources.getString(R.string.order_delivery))
            }
            // Builds a new adapter from the titles just set, so callers don't need to refresh the
            // list themselves.
            view.initDrawerAdapterForUser()
        }

        /**
         * Opens the product list of the selected product category
         */
        fun showCategories() {
            // Does nothing when no product category is selected.
            selectedProductCategory?.let {
                actionUtil.loadProductList(it.id, it.name)
            }
        }

        /**
         * Set category names for product categories and fetch their images from the CMS
         */
        fun populateCategoryPage(topList: List<Children>) {
            // Copies each child, so later changes to the stored drawer rows don't touch the
            // caller's list.
            val tempNameList = ArrayList<Children?>()
            topList.forEach { children ->
                tempNameList.add(children.copy())
            }
            val catdat = tempNameList.toTypedArray()
            // Fetches CMS category data on the io scheduler and handles the result on the main
            // thread, because loadSubMenuFromStorage touches views.
            cmsUtil.fetchCategories()!!
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ array ->
                    if (array != null) {
                        // Image retrieval is skipped for a null result, but the categories are
                        // still stored and the menu rebuilt.
                        cmsUtil.retrieveCategoryImages(array)
                    }
                    // Both the success and the error path store the same copied list under the
                    // "category" key and rebuild, so a CMS failure still refreshes the drawer,
                    // only without new images.
                    menuUtil.setCategories(categoryPage, catdat)
                    loadSubMenuFromStorage()
                }, {
                    // Error path: same outcome as success, minus the image step.
                    menuUtil.setCategories(categoryPage, catdat)
                    loadSubMenuFromStorage()
                })
        }

        /**
         * Set category names for product categories
         */
        fun populateCategoryPage(topList: List<Children>, ancestors: List<Ancestor>) {
            // Same copying as the CMS variant, but with no CMS call and no images.
            val tempNameList = ArrayList<Children?>()
            topList.forEach { children ->
                val mainCategoryGroup = children.copy()
                tempNameList.add(mainCategoryGroup)
            }
            // Stores the children under the id of the last ancestor, which is the key a deeper
            // stack entry is looked up by. An empty ancestors list makes this index -1 and throws.
            menuUtil.setCategories(ancestors[ancestors.size - 1].id.toString(), tempNameList.toTypedArray())
            loadSubMenuFromStorage()
        }

        /**
         * Builds a row for a non-category entry such as a menu item or back button. The literal id
         * "null" is what selectDrawerItem checks to skip the category lookup for these rows.
         */
        fun fakeChildren(title: String, icon: Int?) : Children {
            return Children("null", title, null, null, null, null, null, null, icon, null, null, null, null, null)
        }

        /**
         * Opens the product list for the item when it shows items or belongs to the current category level.
         *
         * Returns TRUE if a product list was opened, FALSE otherwise.
         */
        fun checkForSubCategories(drawerItem: Children, position: Int): Boolean {
            // Rows flagged showItems open their product list at once, without checking the
            // category levels.
            if (drawerItem.showItems == true) {
                actionUtil.loadProductList(drawerItem.id, drawerItem.name)
                view.closeNavigation()
                return true
            } else {
                // Showing the row's progress bar while checking the item
                val leftDrawer = view.drawerLayout?.findViewById<ListView>(R.id.left_drawer)!!
                menuUtil.getViewByPosition(position, leftDrawer).findViewById<ProgressBar>(R.id.progressBar).visibility = android.view.View.VISIBLE
                // Checking whether the item belongs to the current category level
                val topCategory = menuUtil.currentDrawerCategory[menuUtil.currentDrawerCategory.size - 1]
                // Stored category arrays must not contain null entries, because the ids are read
                // with `!!`.
                if (topCategory.contentEquals(homePage)) {
                    menuUtil.getCategories(categoryPage)?.let { categories ->
                        if (categories.map { it!!.id }.contains(drawerItem.id)) {
                            loadSubcat(drawerItem.id, drawerItem.name)
                            return true
                        }
                    }
                } else {
                    // Deeper levels look up the list stored under the top stack key, e.g. an
                    // ancestor id set by the two-argument populateCategoryPage.
                    menuUtil.getCategories(topCategory)?.let { categories ->
                        if (categories.map { it!!.id }.contains(drawerItem.id)) {
                            loadSubcat(drawerItem.id, drawerItem.name)
                            return true
                        }
                    }
                }
                // Not found on this level: the row's progress bar is hidden again and the caller
                // goes on with its generic handling.
                menuUtil.getViewByPosition(position, view.drawerLayout?.findViewById<ListView>(R.id.left_drawer)!!).findViewById<ProgressBar>(R.id.progressBar).visibility = android.view.View.GONE
                return false
            }
        }

        /**
         * Opens the product list, refreshes the rows (which needs an adapter, `!!`) and closes the
         * drawer.
         */
        fun loadSubcat(id: String, name: String) {
            actionUtil.loadProductList(id, name)
            adapter!!.notifyDataSetChanged()
            view.closeNavigation()
        }

        /**
         * Handle Go back item click path
         *
         * Removes the last element of the current drawer categories and reloads the menu
         */
        fun goBack() {
            // Pops the top level and rebuilds. The stack needs at least two entries, or
            // loadSubMenuFromStorage will read an empty list.
            val currentDrawerCategory = menuUtil.currentDrawerCategory
            currentDrawerCategory.removeAt(menuUtil.currentDrawerCategory.size - 1)
            menuUtil.currentDrawerCategory = currentDrawerCategory
            loadSubMenuFromStorage()
        }

        /**
         * Opens the product categories level of the drawer
         *
         * Adds the category page to the current drawer categories and always returns TRUE
         */
        fun groceriesMenuItemSelected(): Boolean {
            // Pushes the category level onto the same list object and writes it back, so
            // menuUtil's stack setter sees the change.
            val currentDrawerCategory = menuUtil.currentDrawerCategory
            currentDrawerCategory.add(categoryPage)
            menuUtil.currentDrawerCategory = currentDrawerCategory
            loadSubMenuFromStorage()
            return true
        }

        fun getActiveOrders()

        /**
         * Negative positions are ignored.
         */
        fun setSelectedDrawerItem(position: Int, open: Boolean) {
            if (position < 0) return
            // Closing clears the stored selection to -1 and unchecks rows 0 up to the ListView's
            // child count.
            if (!open) {
                menuUtil.currentSelectedDrawer = -1
                val count = view.drawerLayout?.findViewById<ListView>(R.id.left_drawer)!!.childCount
                for (p in 0 until count) {
                    view.drawerLayout?.findViewById<ListView>(R.id.left_drawer)!!.setItemChecked(p, false)
                }
            } else {
                // The stored position is reused by drawerOpened to check the row again whenever
                // the drawer is shown.
                menuUtil.currentSelectedDrawer = position
                view.drawerLayout?.findViewById<ListView>(R.id.left_drawer)!!.setItemChecked(menuUtil.currentSelectedDrawer, true)
            }
        }

        fun initPlaces() {
            // Stores the fetched places in the shared companion field on the main thread; errors
            // are swallowed, so any earlier list stays.
            placeUtil.getPlaces(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t -> places = t }, { })
        }

        fun requestCategoryImagesFromCms() {
            // Decides whether the category images are refetched: either enough time has passed
            // since the stored timestamp (which must be set, `!!`) or the store has changed.
            val currentTimestamp = System.currentTimeMillis()
            val oldTimestamp = sharedPrefsUtil.cmsCategoryImagesLastRetrievedTime!!
            // Elapsed milliseconds scaled by CmsUtil.DIFFERENCE_IN_MINUTES, compared below against
            // CmsUtil.CACHED_INTERVAL.
            val diff = (currentTimestamp - oldTimestamp) / CmsUtil.DIFFERENCE_IN_MINUTES
            // flag is true when no store has been loaded yet, or when the selected place's uuid
            // differs from the loaded one. It is false when no place is selected. Example: the
            // first call has loadedStore null, so it always fetches.
            val flag = loadedStore?.let {
                val selectedStore = placeDataUtil.selectedPlace

                return@let if (selectedStore != null) {
                    val isNeedToFetchFromApi = !selectedStore.uuid.contentEquals(loadedStore!!.uuid)
                    isNeedToFetchFromApi
                } else {
                    false
                }
            } ?: run {
                true
            }

            if (diff > CmsUtil.CACHED_INTERVAL || flag) {
                // The store and the timestamp are recorded before loading starts, so a repeat call
                // won't fetch again within the interval unless the store changes.
                loadedStore = placeDataUtil.selectedPlace
                sharedPrefsUtil.cmsCategoryImagesLastRetrievedTime = System.currentTimeMillis()
                // The top-level categories come back through populateCategory.
                menuUtil.loadTopLevelCategories(this::populateCategory)
            }
        }

        /**
         * Does nothing when the data or its children are null. When ancestors are present the
         * children are stored under the last ancestor's id; otherwise they are the "category"
         * level, and CMS images are fetched for them.
         */
        fun populateCategory(categoryData: CategoryData?) {
            categoryData?.children?.let { topLevelCategories ->
                categoryData.ancestors?.let {
                    // categoryNames is resized to one slot more than the number of children, with
                    // all entries null.
                    categoryNames = arrayOfNulls(categoryData.children!!.size + 1)
                    populateCategoryPage(topLevelCategories, it)
                } ?: run {
                    populateCategoryPage(topLevelCategories)
                }
            }
        }

        fun initConfig()

        fun attachView(view: View)

        fun initStore()

        fun resume()

        /**
         * Also refreshes placeTheme; with no selected place both the theme and placeTheme stay as
         * they were.
         */
        fun checkTheme() {
            placeUtil.selectedPlace?.let { place ->
                placeTheme = placeUtil.getPlaceTheme(place)
                // Applies the place's style on top of the context theme, with force true so its
                // attributes override ones already set.
                context.theme.applyStyle(placeTheme!!.theme, true)
            }
        }

        /**
         * Shared by every ViewModel instance; stays null until initPlaces first succeeds.
         */
        companion object {
            var places: List<Place>? = null
        }

    }

    /**
     * Meant to be implemented by an AppCompatActivity: the defaults cast `this` to Context,
     * Activity and AppCompatActivity and throw ClassCastException otherwise.
     */
    interface View : DrawerBaseInterface, LoginWebview.LoginWebInterface {

        val navigationViewModel: ViewModel
        val cartIconBadge: TextView?

        fun closeNavigation() {
            // The navigation drawer is the one at the START edge.
            drawerLayout?.closeDrawer(GravityCompat.START)
        }

        /**
         * Sets up the drawer first, then fills the main content area with the given layout.
         */
        fun initNavigation(parent: ViewGroup, content: Int) {
            initNavigation(parent)
            setDrawerContent(content)
        }

        fun initNavigation(parent: ViewGroup) {
            // init comes from DrawerBaseInterface and runs before the drawer view is looked up and
            // added.
            init(parent)
            val context = this as Context
            // Full-size params with START gravity make the inflated view the drawer layout's
            // left-edge drawer.
            val lp = DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT)
            lp.gravity = GravityCompat.START
            // Inflated without a parent; the layout params are supplied when it is added.
            drawerLayout?.addView(LayoutInflater.from(context).inflate(R.layout.navigation_drawer, null), lp)

            // Tapping the store bar opens the store list through a new ActionUtil, not the view
            // model's.
            drawerLayout?.findViewById<RelativeLayout>(R.id.drawerStorebar)?.let {
                it.setOnClickListener {
                    ActionUtil(context).loadStoresList()
                }
            }

            // Pull-to-refresh reloads active orders; setSwipeRefreshLayoutFalse stops the spinner
            // afterwards.
            drawerLayout?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshNavDrawer)?.let {
                it.setOnRefreshListener {
                    navigationViewModel.getActiveOrders()
                }
            }

            // Runs last, so the popover inside the just-added drawer can be found and placed off
            // screen.
            initPopover()
        }

        fun resumeNavigation() {
            navigationViewModel.resume()
        }

        /**
         * Hands the login code to a new ExternalAuthFragment under the argument key "code".
         */
        override fun onLoginSuccess(code: String?) {
            val externalAuthFragment = ExternalAuthFragment()
            externalAuthFragment.arguments = Bundle().apply {
                putString("code", code)
            }
            // Clears the whole framework (android.app) fragment back stack, including its bottom
            // entry, before showing the auth fragment.
            val fm = (this as Activity).fragmentManager
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // The new fragment goes through the support fragment manager in pushFragment, not the
            // framework manager just cleared.
            pushFragment(externalAuthFragment, "")
        }

        /**
         * Attaches the current adapter and routes each row click, with the row's item and
         * position, to selectDrawerItem.
         */
        fun initDrawerList() {
            drawerLayout?.findViewById<ListView>(R.id.left_drawer)?.let {
                it.adapter = navigationViewModel.adapter
            }
            drawerLayout?.findViewById<ListView>(R.id.left_drawer)?.let {
                // The clicked row is marked selected and activated before it is handled, so its
                // highlight shows at once.
                it.setOnItemClickListener { _, view, position, _ ->
                    view.isSelected = true
                    view.isActivated = true
                    selectDrawerItem(navigationViewModel.adapter!!.getItem(position), position)
                }
            }
        }

        /**
         * Replaces whatever fragment is in blank_drawer_content; no back stack entry is added, so
         * back won't return to the old fragment.
         */
        fun pushFragment(fragment: Fragment, tag: String) {
            // Needs the implementer to be an AppCompatActivity.
            val fragmentManager = (this as AppCompatActivity).supportFragmentManager
            fragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.animator.slide_in_left,
                            R.animator.slide_out_left,
                            R.animator.slide_in_right,
                            R.animator.slide_out_right)
                    .replace(R.id.blank_drawer_content, fragment, tag)
                    .commit()
        }

        /**
         * Resolves string resources through the implementing activity.
         */
        fun retrieveString(id: Int): String {
            return (this as Activity).resources.getString(id)
        }

        /**
         * Creates the drawer adapter for the current drawer titles and attaches it
         */
        fun initDrawerAdapterForUser() {
            // Builds a new adapter each time from the current rows (which must be set) and the
            // drawer stack.
            navigationViewModel.adapter = NavigationAdapter(this as Activity, R.layout.drawer_row_v2, navigationViewModel.mDrawerTitles!!, navigationViewModel.menuUtil.currentDrawerCategory)
            setAdapter()
        }

        /**
         * Needs an adapter already set on the view model, because it is notified with `!!`.
         */
        fun setAdapter() {
            drawerLayout?.findViewById<ListView>(R.id.left_drawer)?.let { it.adapter = navigationViewModel.adapter }
            navigationViewModel.adapter!!.notifyDataSetChanged()
        }

        /**
         * Clears menuUtil's menu and resets the stack to the root level only.
         */
        fun destroyNavigation() {
            navigationViewModel.menuUtil.resetMenu()
            // The stack must start with the root key, because loadSubMenuFromStorage reads the
            // last entry.
            val list = ArrayList<String>(1)
            list.add(navigationViewModel.homePage)
            navigationViewModel.menuUtil.currentDrawerCategory = list
        }

        /**
         * Returns true when the open drawer was closed, so the caller skips its own back handling;
         * false otherwise.
         */
        fun navigationBackPress(): Boolean {
            drawerLayout?.let {
                if (it.isDrawerOpen(GravityCompat.START)) {
                    closeNavigation()
                    return true
                }
            }
            return false
        }

        override fun drawerOpened(drawerView: android.view.View) {
            // Only the left navigation drawer triggers this; other drawers are ignored.
            if (drawerView.id == R.id.leftDrawerView) {
                navigationViewModel.initConfig()
                // Checks the remembered row again, since setSelectedDrawerItem stores it as -1
                // when nothing is selected.
                if (navigationViewModel.menuUtil.currentSelectedDrawer >= 0) {
                    drawerLayout?.let { dl ->
                        dl.findViewById<ListView>(R.id.left_drawer)?.let { lv ->
                            lv.setItemChecked(navigationViewModel.menuUtil.currentSelectedDrawer, true)
                        }
                    }
                }
                // Refreshes the rows after initConfig may have changed the view model state.
                navigationViewModel.adapter?.notifyDataSetChanged()
            }
        }

        override fun drawerClosed(drawerView: android.view.View) {
        }

        /**
         * Handle left drawer item click path
         */
        fun selectDrawerItem(drawerItem: Children?, position: Int) {
            // Clicks are routed by comparing the row's name with localized strings. The checks are
            // separate ifs, not a chain, so every match runs.
            val activity = this as Activity
            // Throws if the adapter returned a null row.
            drawerItem!!
            // These first actions run before the back check, whether or not the row is a back
            // button.
            activity.resources.getString(R.string.reservation).let {
                if (drawerItem.name.contentEquals(it)) {
                    navigationViewModel.actionUtil.loadSlotReservation()
                }
            }
            activity.resources.getString(R.string.login).let {
                if (drawerItem.name.contentEquals(it)) {
                    loginMenuItemSelected()
                }
            }
            activity.resources.getString(R.string.rating_customer_service).let {
                if (drawerItem.name.contentEquals(it)) {
                    navigationViewModel.actionUtil.loadCustomerSupportView()
                }
            }
            activity.resources.getString(R.string.about_section).let {
                if (drawerItem.name.contentEquals(it)) {
                    navigationViewModel.actionUtil.loadAboutView()
                }
            }
            activity.resources.getString(R.string.snavi).let {
                if (drawerItem.name.contentEquals(it)) {
                    loadSnaviView()
                }
            }
            activity.resources.getString(R.string.order_history).let {
                if (drawerItem.name.contentEquals(it)) {
                    navigationViewModel.actionUtil.loadOrderHistory()
                }
            }
            activity.resources.getString(R.string.recipes).let {
                if (drawerItem.name.contentEquals(it)) {
                    navigationViewModel.actionUtil.loadRecipeList()
                }
            }
            // Back and back-to-main-menu rows both pop one level through goBack; all other rows
            // take this branch.
            if (!drawerItem.name.contentEquals(activity.resources.getString(R.string.back)) && !drawerItem.name.contentEquals(activity.resources.getString(R.string.back_to_main_menu))) {
                // Opening the product categories pushes the category level and rebuilds the
                // drawer.
                if (drawerItem.name.contentEquals(activity.resources.getString(R.string.products_categories))) {
                    // groceriesMenuItemSelected returns true, so the method returns here and the
                    // drawer stays open on the new level.
                    if (navigationViewModel.groceriesMenuItemSelected()) {
                        return
                    }
                    navigationViewModel.showCategories()
                }
                // The login row is not marked as checked; every other row in this branch is.
                if (!drawerItem.name.contentEquals(activity.resources.getString(R.string.login))) {
                    navigationViewModel.setSelectedDrawerItem(position, true)
                }
                if (drawerItem.name.contentEquals(activity.resources.getString(R.string.front_page))) {
                    navigationViewModel.actionUtil.loadHome()
                }
                if (drawerItem.name.contentEquals(activity.resources.getString(R.string.brands))) {
                    navigationViewModel.actionUtil.loadBrandList()
                }
                if (drawerItem.name.contentEquals(activity.resources.getString(R.string.favorites))) {
                    navigationViewModel.actionUtil.loadFavourites()
                }
                if (drawerItem.name.contentEquals(activity.resources.getString(R.string.recipes_suggestion))) {
                    navigationViewModel.actionUtil.loadSuggestions(navigationViewModel.profile!!)
                }
                if (drawerItem.name.contentEquals(activity.resources.getString(R.string.stores))) {
                    navigationViewModel.actionUtil.loadStoresList()
                }
                // Prefix match, because the order-delivery row's name can carry more text after
                // the resource string.
                if (drawerItem.name.startsWith(activity.resources.getString(R.string.order_delivery))) {
                    navigationViewModel.actionUtil.loadOrderDetails()
                }
                if (drawerItem.name.contentEquals(activity.resources.getString(R.string.smart_cart))) {
                    // Opening the smart cart is logged with the navigation drawer as its origin.
                    SmartCartLogger.instance.logOpenEvent(SmartCartOrigin.NAVIGATION_DRAWER)
                    navigationViewModel.actionUtil.loadSmartCart()
                }
                // Rows from fakeChildren carry the id "null" and skip the category lookup; real
                // categories may open a product list and return early.
                if (!drawerItem.id.contentEquals("null")) {
                    if (navigationViewModel.checkForSubCategories(drawerItem, position)) {
                        return
                    }
                }
                // Reached when no product list opened: the activity title becomes the row name and
                // the drawer closes.
                activity.title = drawerItem.name
                drawerLayout?.closeDrawer(GravityCompat.START)
            } else {
                // Rebuilds the drawer one level up without closing it.
                navigationViewModel.goBack()
            }

        }

        /**
         * A signed-in, non-anonymous profile opens the snavi view; a null or anonymous profile
         * starts login.
         */
        fun loginMenuItemSelected() {
            if (navigationViewModel.profile != null) {
                if (!navigationViewModel.userUtil.isAnonymous(navigationViewModel.profile)) {
                    loadSnaviView()
                } else {
                    openLoginView()
                }
            } else {
                openLoginView()
            }
        }

        fun openLoginView() {
            navigationViewModel.actionUtil.startLogin()
        }

        fun loadSnaviView() {
            navigationViewModel.actionUtil.showSnaviView()
        }

        fun openPopOver() {
            // Animating translationY to 0 slides the popover from where initPopover put it back to
            // its laid-out position.
            drawerLayout?.findViewById<LinearLayout>(R.id.popoverLayout)?.animate()?.translationY(0f)
        }

        /**
         * Hides the popover below the screen so openPopOver can slide it up.
         */
        fun initPopover() {
            val activity = this as Activity
            val currentScreenSize = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(currentScreenSize)
            // Places the popover just below the visible screen
            val layoutTop = currentScreenSize.heightPixels + 50

            val lp = DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT)

            // Looks the popover up through the activity's drawerLayout view id, not the
            // drawerLayout property.
            activity.findViewById<DrawerLayout>(R.id.drawerLayout)?.findViewById<LinearLayout>(R.id.popoverLayout)?.layoutParams = lp

            // Setting y places the view 50 px below the display height, so it starts fully out of
            // sight.
            activity.findViewById<DrawerLayout>(R.id.drawerLayout)?.findViewById<LinearLayout>(R.id.popoverLayout)?.y = layoutTop.toFloat()
        }

        /**
         * The popover holds one view at a time: old children are removed before the new one is
         * added.
         */
        fun loadViewToPopOver(v: android.view.View) {
            drawerLayout?.findViewById<LinearLayout>(R.id.popoverLayout)?.removeAllViews()
            drawerLayout?.findViewById<LinearLayout>(R.id.popoverLayout)?.addView(v)
        }

        /**
         * Needs placeTheme to be set, since every colour is read with `!!`. The main colour goes
         * on the store bar background and the secondary colour on the text and arrow.
         */
        fun updateDrawerStoreColors(place: Place) {
            drawerLayout?.findViewById<RelativeLayout>(R.id.drawerStorebar)?.let {
                it.setBackgroundColor(navigationViewModel.placeTheme!!.mainColor)
            }

            drawerLayout?.findViewById<TextView>(R.id.storeName)?.let {
                it.setTextColor(navigationViewModel.placeTheme!!.secondaryColor)
            }

            drawerLayout?.findViewById<TextView>(R.id.openingHours)?.let {
                it.setTextColor(navigationViewModel.placeTheme!!.secondaryColor)
            }

            // Repeated lookup scoped to leftDrawerView, so when the same ids appear more than once
            // the copy inside the left drawer is styled too.
            drawerLayout?.findViewById<LinearLayout>(R.id.leftDrawerView)?.findViewById<RelativeLayout>(R.id.drawerStorebar)?.let {
                it.setBackgroundColor(navigationViewModel.placeTheme!!.mainColor)
            }

            drawerLayout?.findViewById<LinearLayout>(R.id.leftDrawerView)?.findViewById<TextView>(R.id.storeName)?.let {
                it.setTextColor(navigationViewModel.placeTheme!!.secondaryColor)
            }

            drawerLayout?.findViewById<LinearLayout>(R.id.leftDrawerView)?.findViewById<TextView>(R.id.openingHours)?.let {
                it.setTextColor(navigationViewModel.placeTheme!!.secondaryColor)
            }

            drawerLayout?.findViewById<LinearLayout>(R.id.leftDrawerView)?.findViewById<ImageView>(R.id.storeArrow)?.let {
                it.setImageDrawable(FoodieImageUtil.getSecondaryColorTintedImage(this as Context, R.drawable.chevron_down_white))
            }
        }

        /**
         * Shows or hides the store loader found from the drawer root and, separately, the one
         * inside leftDrawerView.
         */
        fun showDrawerStoreLoader(show: Boolean) {
            drawerLayout?.findViewById<LinearLayout>(R.id.storeLoader)?.let {
                if (show) {
                    it.visibility = android.view.View.VISIBLE
                } else {
                    it.visibility = android.view.View.GONE
                }
            }

            drawerLayout?.findViewById<LinearLayout>(R.id.leftDrawerView)?.let {
                it.findViewById<LinearLayout>(R.id.storeLoader)?.let {
                    if (show) {
                        it.visibility = android.view.View.VISIBLE
                    } else {
                        it.visibility = android.view.View.GONE
                    }
                }
            }
        }

        /**
         * Stops the refresh spinner started by pulling the drawer.
         */
        fun setSwipeRefreshLayoutFalse() {
            drawerLayout?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshNavDrawer)?.let { srs ->
                srs.isRefreshing = false
            }
        }

        /**
         * Writes the name into both the leftDrawerView copy and the first storeName found from the
         * root.
         */
        fun updateDrawerStoreName(store: Place) {
            drawerLayout?.findViewById<LinearLayout>(R.id.leftDrawerView)?.findViewById<TextView>(R.id.storeName)?.let { tv ->
                tv.text = store.name
            }

            drawerLayout?.findViewById<TextView>(R.id.storeName)?.let {
                it.text = store.name
            }
        }

        /**
         * Chain ext ids are compared ignoring case against a fixed list, each tied to a bundled
         * logo drawable; several ids share one drawable. A null ext id falls through to the remote
         * logo.
         */
        fun updateDrawerStoreLogo(place: Place) {
            // Each branch sets the same image on both storeLogo lookups: the one from the drawer
            // root and the one inside leftDrawerView.
            if (place.chain.extId?.equals("11120", true) == true) {
                drawerLayout?.findViewById<ImageView>(R.id.storeLogo)?.let {
                    it.setImageResource(R.drawable.prisma_logo_white)
                }

                drawerLayout?.findViewById<LinearLayout>(R.id.leftDrawerView)?.findViewById<ImageView>(R.id.storeLogo)?.let { tv ->
                    tv.setImageResource(R.drawable.prisma_logo_white)
                }
            } else if (place.chain.extId?.equals("103", true) == true) {
                drawerLayout?.findViewById<ImageView>(R.id.storeLogo)?.let {
                    it.setImageResource(R.drawable.sale_logo)
                }

                drawerLayout?.findViewById<LinearLayout>(R.id.leftDrawerView)?.findViewById<ImageView>(R.id.storeLogo)?.let { tv ->
                    tv.setImageResource(R.drawable.sale_logo)
                }
            } else if (place.chain.extId?.equals("12255", true) == true) {
                drawerLayout?.findViewById<ImageView>(R.id.storeLogo)?.let {
                    it.setImageResource(R.drawable.abc_logo)
                }

                drawerLayout?.findViewById<LinearLayout>(R.id.leftDrawerView)?.findViewById<ImageView>(R.id.storeLogo)?.let { tv ->
                    tv.setImageResource(R.drawable.abc_logo)
                }
            } else if (place.chain.extId?.equals("402", true) == true) {
                drawerLayout?.findViewById<ImageView>(R.id.storeLogo)?.let {
                    it.setImageResource(R.drawable.abc_logo)
                }

                drawerLayout?.findViewById<LinearLayout>(R.id.leftDrawerView)?.findViewById<ImageView>(R.id.storeLogo)?.let { tv ->
                    tv.setImageResource(R.drawable.abc_logo)
                }
            } else if (place.chain.extId?.equals("12200", true) == true) {
                drawerLayout?.findViewById<ImageView>(R.id.storeLogo)?.let {
                    it.setImageResource(R.drawable.abc_logo)
                }

                drawerLayout?.findViewById<LinearLayout>(R.id.leftDrawerView)?.findViewById<ImageView>(R.id.storeLogo)?.let { tv ->
                    tv.setImageResource(R.drawable.abc_logo)
                }
            } else if (place.chain.extId?.equals("104", true) == true) {
                drawerLayout?.findViewById<ImageView>(R.id.storeLogo)?.let {
                    it.setImageResource(R.drawable.alepa_logo)
                }

                drawerLayout?.findViewById<LinearLayout>(R.id.leftDrawerView)?.findViewById<ImageView>(R.id.storeLogo)?.let { tv ->
                    tv.setImageResource(R.drawable.alepa_logo)
                }
            } else if (place.chain.extId?.equals("101", true) == true) {
                drawerLayout?.findViewById<ImageView>(R.id.storeLogo)?.let {
                    it.setImageResource(R.drawable.s_market_logo)
                }

                drawerLayout?.findViewById<LinearLayout>(R.id.leftDrawerView)?.findViewById<ImageView>(R.id.storeLogo)?.let { tv ->
                    tv.setImageResource(R.drawable.s_market_logo)
                }
            } else {
                // Unknown chains load logoUrl with Picasso into both logo views; with no URL the
                // logos are left as they were.
                place.chain.logoUrl?.let { url ->
                    Picasso.with(this as Context).load(url).into(drawerLayout?.findViewById<ImageView>(R.id.storeLogo))
                    Picasso.with(this as Context).load(url).into(drawerLayout?.findViewById<LinearLayout>(R.id.leftDrawerView)?.findViewById<ImageView>(R.id.storeLogo))
                }
            }
        }

        /**
         * The opening-time text for today goes to both openingHours views.
         */
        fun updateStoreOpeningTimes(place: Place, placeUtil: PlaceUtil) {
            try {
                val times = placeUtil.getDisplayableOpeningStringForToday(place)
                drawerLayout?.findViewById<TextView>(R.id.openingHours)!!.text = times
                drawerLayout?.findViewById<LinearLayout>(R.id.leftDrawerView)?.findViewById<TextView>(R.id.openingHours)!!.text = times
            } catch (e: Exception) {
                // Any exception, including from computing the times, blanks both labels instead of
                // leaving stale hours.
                drawerLayout?.findViewById<TextView>(R.id.openingHours)!!.text = ""
                drawerLayout?.findViewById<LinearLayout>(R.id.leftDrawerView)?.findViewById<TextView>(R.id.openingHours)!!.text = ""
            }
        }

    }
}
