/*
 * Turns app paths and URLs into screen navigation for the Activity passed in, which is also the
 * context for every helper it creates. initAction is the entry point: it takes the last path
 * segment as an optional id and picks a detail, profile or list screen from which route fragment
 * the path contains. Paths with no id go to handlePath, which matches exact routes and opens
 * anything else as a web page. The public load methods are also called directly, and several of
 * them send anonymous users to login instead. Network-backed routes (logout, recipe, store) run on
 * the io scheduler and open their screen on the main thread, with each disposable kept in one
 * shared CompositeDisposable.
 */
package foodie.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity

import com.lordalio.Foodie.R
import com.google.gson.Gson

import foodie.InternalConfig
import foodie.about.AboutActivity
import foodie.apiresponses.checkout.OrderResponse
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.order.Order
import foodie.apiresponses.user.Profile
import foodie.brands.BrandsListActivity
import foodie.checkout.ThankYouActivity
import foodie.home.HomeActivity
import foodie.login.LoginActivity
import foodie.login.SnaviActivity
import foodie.master.BaseFrameActivity
import foodie.orderdetails.OrderDetailsActivity
import foodie.orderhistory.OrderHistoryActivity
import foodie.productdetails.ProductDetailActivity
import foodie.products.ProductListActivity
import foodie.profile.ProfileActivity
import foodie.recipes.RecipeDetailActivity
import foodie.recipes.RecipeListActivity
import foodie.shoppinglist.SavedShoppingListActivity
import foodie.slots.reservation.ReservationActivity
import foodie.slots.reservation.actions.ActionsReservationDialogFragment
import foodie.smartcart.SmartCartActivity
import foodie.snavi.SnaviWebViewActivity
import foodie.store.StoreActivity
import foodie.stores.StoresListActivity
import foodie.util.reservation.ReservationUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.net.MalformedURLException
import java.net.URL

/**
 * Needs an Activity-backed context: the cast in the activity field fails with ClassCastException
 * for any other Context.
 */
class ActionUtil(context: Context) {

    /**
     * Route strings matched by initAction and handlePath; the public ones can be passed back into
     * initAction to reach the same screen.
     */
    val pathLogout: String = "/logout"
    val pathProfile: String = "/profile"
    val pathProfileBasicInfo: String = "$pathProfile/me"
    /**
     * Fragment-suffixed profile routes, e.g. "/profile/me#delivery": its last segment
     * "me#delivery" is non-null and the path contains "/profile", so initAction hands the whole
     * string to loadProfile as the scrollToView extra.
     */
    val pathProfileDeliveryAddress: String = "$pathProfileBasicInfo#delivery"
    val pathProfileFoodPreferences: String = "$pathProfileBasicInfo#preferences"
    val pathProfileFamilySharing: String = "$pathProfileBasicInfo#family"
    val pathProfileMarketing: String = "$pathProfileBasicInfo#sharing"
    val pathOrderListing: String = "/orders"
    val pathSavedShoppinglist: String = "/shoppinglist/saved"
    val pathFavoriteProducts: String = "/products/favorites"
    val pathRecipes: String = "/recipes"
    val pathRecipesFav: String = "$pathRecipes/favorites"
    val pathStores: String = "/stores"
    private val pathShoppinglist: String = "/shoppinglist"
    /**
     * Unlike the other routes this is prefixed with a configured base, so handlePath only matches
     * it when the whole prefixed string is passed.
     */
    private val pathLogin: String = InternalConfig.ORDER_EDIT_BASE + "/login"
    private val pathProducts: String = "/products"
    private val pathEntry: String = "/entry"
    private val pathRecipe: String = "/recipe"
    private val pathStore: String = "/store"
    private val pathBlog :String ="/blog"
    private val pathSlotReservation: String = "/slot_reservation"
    /**
     * No leading slash because it is compared with the segment returned by getAdditionalData, not
     * with a full path.
     */
    private val pathFavorites: String = "favorites"
    /**
     * Host checked by isSessionRelayUrl, either exactly or as a parent domain.
     */
    private val sessionRelayHost: String = "relay.example"
    val activity: Activity = context as Activity

    /**
     * Helpers are built on first use, so a path that needs none of them creates none.
     */
    private val foodieApiUtil: FoodieApiUtil by lazy {
        FoodieApiUtil(activity)
    }
    private val sharedPrefsUtil: SharedPrefsUtil by lazy {
        SharedPrefsUtil(activity)
    }

    private val userUtil: UserUtil by lazy {
        UserUtil(activity)
    }

    private val reservationUtil: ReservationUtil by lazy {
        ReservationUtil(context)
    }

    /**
     * Collects the disposables of every API call started by this instance.
     */
    private val subscription: CompositeDisposable = CompositeDisposable()

    /**
     * Branch order matters because checks use contains on the whole string: "/recipes/favorites"
     * contains "/recipe" and reaches the recipe branch, while "/stores" splits into only two
     * parts, has no id, and falls through to handlePath.
     */
    fun initAction(path : String){
        val additionalData = getAdditionalData(path)
        // "/products/favorites" opens the favourites list; "/products/123" or "/entry/123" passes
        // "123" on as a custom entry path.
        if((path.contains(pathEntry) || path.contains(pathProducts)) && additionalData!=null){
            if(additionalData.equals(pathFavorites)) loadFavoriteProduct()
            else loadProductWithId(additionalData!!)
        }else if(path.contains(pathBlog) && additionalData != null){
            // The full path, not the id, is handed to the external viewer.
            loadBlogView(path)
        }else if(path.contains(pathRecipe) && additionalData != null){
            // "/recipes/favorites" opens the recipe list, as the menu's link does.
            if(additionalData.equals(pathFavorites)) loadRecipeList()
            else loadRecipeWithId(additionalData)
        }else if(path.contains(pathStore) && additionalData != null){
            // The segment is a lookup key; the screen is opened with the guid returned by the API.
            loadStoreWithId(additionalData)
        }else if(path.contains(pathProfile) && additionalData != null){
            loadProfile(path)
        }else {
            // Reached for paths without a second segment, such as "/logout", and for paths with an
            // id that match none of the fragments above.
            handlePath(path)
        }
    }

    private fun loadProductWithId(path: String) {
        val intent = Intent(activity, ProductListActivity::class.java)
        intent.putExtra("custom_entry_path", path)
        activity.startActivity(intent)
    }

    /**
     * Exact-route dispatch; the else branch is the only place a web view is opened.
     */
    private fun handlePath(path: String) {
        if(path.isEmpty()) return
        when{
            path == pathLogin -> startLogin()
            path == pathLogout -> logoutUser()
            path == pathProfile -> loadProfile()
            path == pathShoppinglist -> loadShoppingCart()
            path == pathOrderListing -> loadOrderListing()
            path == pathSavedShoppinglist -> loadSavedShoppingList()
            path == pathProducts -> loadProductsMenu()
            path == pathRecipes -> loadRecipeList()
            path == pathStores -> loadStoresList()
            path == pathSlotReservation -> loadSlotReservation()
            else -> {
                // Other paths are opened as web pages; account pages go through the session relay
                val url = try {
                    URL(path)
                } catch (e: MalformedURLException) {
                    // Relative paths that match no route, e.g. "/unknown", are not valid URLs and
                    // are dropped silently.
                    return
                }
                // The relay URL is built for every parsed URL but used only when isSessionRelayUrl
                // accepts it; all other URLs load unchanged.
                val builder = SharedPrefsUtil(activity).createSessionRelayUrl(url)
                val s = if(isSessionRelayUrl(url))
                    builder.toString() else url.toString()
                val intent = Intent(activity, SnaviWebViewActivity::class.java)
                intent.putExtra("url", s)
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Matches "relay.example" or any subdomain such as "a.relay.example", case-insensitively, and
     * requires the path to start with "/oma-relay"; "xrelay.example" fails because the dot before
     * the host is required.
     */
    private fun isSessionRelayUrl(url: URL): Boolean {
        val host = url.host ?: return false
        val hostMatches = host.equals(sessionRelayHost, ignoreCase = true) ||
            host.endsWith(".$sessionRelayHost", ignoreCase = true)
        return hostMatches && url.path.startsWith("/oma-relay")
    }

    /**
     * Does nothing when no access token is stored.
     */
    private fun logoutUser() {
        if (sharedPrefsUtil.accessToken != null) {
            subscription.add(foodieApiUtil.logoutUser(sharedPrefsUtil.accessToken!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    // The empty error consumer in subscribe keeps a failed logout from crashing;
                    // stored prefs are only cleared on success.
                    it.printStackTrace()
                }
                .subscribe({ jsonObject ->
                    sharedPrefsUtil.clearAll()
                    sharedPrefsUtil.removeUserSession()
                    val intent = Intent(activity, HomeActivity::class.java)
                    // CLEAR_TASK with NEW_TASK drops the whole back stack, so no logged-in screen
                    // stays reachable with Back.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivity(intent)
                }, { }))
        }
    }

    private fun getAdditionalData(url : String) : String? {
        val ss = url.split("/")
        return if (ss.size > 2) ss[ss.size - 1] else null
    }

    private fun loadSavedShoppingList() {
        loadActivity(SavedShoppingListActivity::class.java)
    }

    /**
     * CLEAR_TOP brings an existing instance of the destination forward and finishes the activities
     * above it instead of stacking a copy.
     */
    private fun loadActivity(destination: Class<*>, path: String = "") {
        val intent = Intent(activity, destination)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if(path.isNotEmpty()) {
            intent.putExtra("scrollToView", path)
        }
        activity.startActivity(intent)
    }

    /**
     * Checks run in order: anonymous users log in first; a held reservation shows the actions
     * dialog only when the host can supply a FragmentManager, and otherwise the reservation screen
     * opens.
     */
    fun loadSlotReservation() {
        when {
            userUtil.isAnonymous() -> startLogin()

            // The three callbacks toast the cancel, extend and failure outcomes respectively.
            reservationUtil.hasReservation && activity is FragmentActivity ->
                ActionsReservationDialogFragment.newInstance(
                    {
                        showToast(R.string.reservation_time_cancelled)
                    }, {
                        showToast(R.string.reservation_time_extended)
                    }, {
                        showToast(R.string.error_perform_action)
                    }).show(activity.supportFragmentManager, null)

            else -> loadActivity(ReservationActivity::class.java)
        }
    }

    private fun showToast(@StringRes messageResId: Int) {
        Toast.makeText(activity, messageResId, Toast.LENGTH_LONG).show()
    }

    /**
     * A null response opens nothing; otherwise only the first recipe of the returned list is
     * passed on.
     */
    private fun loadRecipeWithId(id: String) {
        subscription.add(foodieApiUtil.getRecipeDetails(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response != null) {
                    val intent = Intent(activity, RecipeDetailActivity::class.java)
                    intent.putExtra("recipe", response.message.recipeList[0])
                    activity.startActivity(intent)
                }
            }, { it.printStackTrace() })
        )
    }

    private fun loadStoreWithId(additionalData: String) {
        subscription.add(foodieApiUtil.getSelectedStore(additionalData)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val intent = Intent(activity, StoreActivity::class.java)
                intent.putExtra("guid", response.message.store.guid)
                activity.startActivity(intent)
            }, { it.printStackTrace() })
        )
    }

    /**
     * The menu action needs BaseFrameActivity's drawer; in any other activity nothing happens.
     */
    private fun loadProductsMenu() {
        if(activity is BaseFrameActivity) {
            activity.groceriesMenuItemSelected()
            activity.toggleDrawer(Gravity.START, true)
        }
    }
    /**
     * The cart is shown as the end-side drawer rather than as a separate screen.
     */
    private fun loadShoppingCart() {
        if(activity is BaseFrameActivity){
            activity.toggleDrawer(Gravity.END,true)
        }
    }

    /**
     * A non-empty path becomes the scrollToView extra so the profile screen can jump to a section.
     */
    private fun loadProfile(path: String = "") {
        if(path.isEmpty()) {
            loadActivity(ProfileActivity::class.java)
        }else{
            loadActivity(ProfileActivity::class.java,path)
        }
    }

    /**
     * Same login guard as loadOrderHistory.
     */
    private fun loadOrderListing() {
        if(!userUtil.isAnonymous()) {
            loadActivity(OrderHistoryActivity::class.java)
        }
        else startLogin()
    }

    /**
     * Opens the favourites list with startActivity and no category_name, whereas loadFavourites
     * goes through loadProductList and expects a result.
     */
    private fun loadFavoriteProduct(){
        if(!userUtil.isAnonymous()) {
            val intent = Intent(activity, ProductListActivity::class.java)
            intent.putExtra("category_id", "favorites")
            intent.putExtra("entry_type", "PT,KT")
            intent.putExtra("name", activity.resources.getString(R.string.products_categories))
            activity.startActivity(intent)
        }
        else startLogin()
    }

    fun loadRecipeList() {
        loadActivity(RecipeListActivity::class.java)
    }

    fun loadStoresList() {
        loadActivity(StoresListActivity::class.java)
    }

    /**
     * extraInfo may be null; loadSmartCart uses it to pass a message explaining the login.
     */
    fun startLogin(extraInfo: String? = null) {
        val externalAuthUrl = InternalConfig.externalAuthUrl
        val intent = Intent(activity, LoginActivity::class.java)
        intent.putExtra("target_url", externalAuthUrl)
        intent.putExtra("extra_info", extraInfo)
        activity.startActivity(intent)
    }
    fun showSnaviView() {
        loadActivity(SnaviActivity::class.java)
    }

    fun loadBrandList() {
        loadActivity(BrandsListActivity::class.java)
    }
    fun loadOrderHistory() {
        if(!userUtil.isAnonymous()) {
            loadActivity(OrderHistoryActivity::class.java)
        }
        else  startLogin()
    }

    fun loadHome() {
        loadActivity(HomeActivity::class.java)
    }

    /**
     * With no id it falls back to the first order in OrdersDataUtil's stored list; if that list is
     * missing or empty, the screen starts without an orderId extra.
     */
    fun loadOrderDetails(orderId : String = "") {
        val intent = Intent(activity, OrderDetailsActivity::class.java)
        if(orderId.isEmpty()) {
            val util = OrdersDataUtil(activity)
            if (util.orderListResponse != null) {
                if(util.orderListResponse?.message?.orders != null && util.orderListResponse?.message?.orders!!.isNotEmpty()) {
                    val orderId =
                        util.orderListResponse?.message?.orders?.get(0)?.orderId
                    intent.putExtra("orderId", orderId.toString())
                }
            }
        }else{
            intent.putExtra("orderId", orderId)
        }
        activity.startActivity(intent)
    }

    /**
     * Opens a category listing; when an order is given it travels as order_key so the list can
     * work on that order.
     */
    fun loadProductList(
        categoryId: String,
        categoryName: String = "",
        order: Order? = null
    ) {
        val intent = Intent(activity, ProductListActivity::class.java)
        intent.putExtra("category_id", categoryId)
        intent.putExtra("entry_type", "PT,KT")
        intent.putExtra("category_name", categoryName)
        intent.putExtra("name", activity.resources.getString(R.string.products_categories))

        order?.let {
            intent.putExtra("order_key", it)
        }
        // Request code 100 is shared with loadSmartCart and loadProductDetails, so the caller's
        // onActivityResult receives all three results under the same code.
        activity.startActivityForResult(intent, 100)
        // Must follow startActivityForResult to apply the slide-in animation to that launch.
        activity.overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out)
    }

    fun loadStore(uuid : String) {
        val intent = Intent(activity, StoreActivity::class.java)
        intent.putExtra("guid", uuid)
        activity.startActivity(intent)
    }

    /**
     * "favorites" is used as a category id, like the favourites route in initAction.
     */
    fun loadFavourites(order: Order? = null) {
        if(!userUtil.isAnonymous()) {
            loadProductList("favorites", order = order)
        } else startLogin()
    }

    fun loadSuggestions(profile: Profile) {
        loadProductList("suggestions")
    }

    /**
     * The order is serialized with Gson, so the receiving screen has to parse the JSON back into
     * OrderResponse.
     */
    fun loadThankYouView(orderResponse: OrderResponse) {
        val intent = Intent(activity, ThankYouActivity::class.java)
        intent.putExtra("order_payload", Gson().toJson(orderResponse))
        activity.startActivity(intent)
    }
    fun loadCustomerSupportView() {
        // Handed to whichever installed app handles ACTION_VIEW for this URI.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(InternalConfig.CUSTOMER_SERVICE_URI))
        activity.startActivity(intent)
    }

    fun loadAboutView() {
        loadActivity(AboutActivity::class.java)
    }

    /**
     * Opened by an external handler rather than the in-app web view used by handlePath.
     */
    fun loadBlogView(path : String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(path))
        activity.startActivity(intent)
    }

    /**
     * Anonymous users get login with an explanatory message; others open the smart cart with the
     * optional order and a result request.
     */
    fun loadSmartCart(order: Order? = null) {
        if (userUtil.isAnonymous()) {
            val extraInfo = activity.getString(R.string.smart_cart_login_extra_info)
            startLogin(extraInfo)
        } else {
            val intent = Intent(activity, SmartCartActivity::class.java)
                .putExtra("order", order)

            activity.startActivityForResult(intent, 100)
        }
    }

    /**
     * Passes the entry and optional order as extras; a null order is still written under
     * order_key.
     */
    fun loadProductDetails(entry: Entry, order: Order? = null) {
        val intent = Intent(activity, ProductDetailActivity::class.java)
            .putExtra("entry", entry)
            .putExtra("order_key", order)

        activity.startActivityForResult(intent, 100)
    }
}
