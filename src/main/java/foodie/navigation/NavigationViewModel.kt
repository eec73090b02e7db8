/*
 * Backs the navigation drawer. Attaching a view links this model into the menu utility, reads the
 * cached user profile, applies the saved locale, then fills the store header and drawer menu
 * before the view builds its list. The store header shows the selected place's colours, name, logo
 * and opening times when that place has a chain name; otherwise it shows a loader while userUtil
 * resolves the store. Cart-badge updates from RxBus and active-order requests are held in one
 * CompositeDisposable, which initiateObservers replaces and clearObservers empties. Because view
 * is lateinit, attachView must run before any method that touches the view.
 */
package foodie.navigation

import android.content.Context
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.view.View

import foodie.api.DataInitializer
import foodie.apiresponses.cart.CartResponse
import foodie.apiresponses.category.Children
import foodie.apiresponses.order.FoodieOrderListResponse
import foodie.apiresponses.store.Place
import foodie.apiresponses.store.PlaceTheme
import foodie.apiresponses.user.Profile
import foodie.cart.CartDataUtil
import foodie.profile.ProfileDataUtil
import foodie.stores.PlaceDataUtil
import foodie.util.ActionUtil
import foodie.util.CmsUtil
import foodie.util.ConfigUtil
import foodie.util.FoodieApiUtil
import foodie.util.MenuUtil
import foodie.util.OrdersDataUtil
import foodie.util.PlaceUtil
import foodie.util.RetailerApiUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.RxBus
import foodie.util.SharedPrefsUtil
import foodie.util.UserUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.Locale

/**
 * Manages the navigation drawer state for the attached [NavigationInterface.View].
 */
class NavigationViewModel(override val context: Context) :
        NavigationInterface.ViewModel {

    /** API Utilities */
    override val userUtil: UserUtil by lazy { UserUtil(context) }
    override val placeUtil: PlaceUtil by lazy { PlaceUtil(context) }
    override val sharedPrefsUtil: SharedPrefsUtil by lazy { SharedPrefsUtil(context) }
    override val placeDataUtil: PlaceDataUtil by lazy { PlaceDataUtil(context) }
    /**
     * Unlike the other utilities, this one is built from ConfigUtil's retail base URL rather than
     * from context; like them, it is only created on first access.
     */
    override val retailerApiUtil: RetailerApiUtil by lazy { RetailerApiUtil(ConfigUtil().httpBaseRetail) }
    override val foodieApiUtil: FoodieApiUtil by lazy { FoodieApiUtil(context) }
    override val profileDataUtil: ProfileDataUtil by lazy { ProfileDataUtil(context) }
    override val cmsUtil: CmsUtil by lazy { CmsUtil(context) }
    override val menuUtil: MenuUtil by lazy { MenuUtil(context) }
    override val actionUtil: ActionUtil by lazy { ActionUtil(context) }
    override val cartDataUtil: CartDataUtil by lazy { CartDataUtil(context) }
    override val dataInitializer: DataInitializer by lazy { DataInitializer(context) }

    override var storeDetailsLayout: View? = null
    /**
     * Created eagerly at construction, unlike the lazy utilities above; getActiveOrders stores the
     * fetched order list here.
     */
    private val ordersDataUtil: OrdersDataUtil = OrdersDataUtil(context)

    /**
     * Profile of the signed in user.
     */
    override var profile: Profile? = null

    /**
     * RxJava subscription with a [CompositeDisposable] to manage subscriptions.
     */
    private var subscription: CompositeDisposable = CompositeDisposable()

    /**
     * The adapter that populates the nav drawer list.
     */
    override var adapter: NavigationAdapter? = null

    /**
     * The theme for the current [Place]
     */
    override var placeTheme: PlaceTheme? = null

    /**
     * The [Place] for the currently visited store.
     */
    override var loadedStore: Place? = null

    /**
     * A list of [Place]s.
     */
    var places: List<Place>? = null

    /**
     * The nav drawer's icon set.
     */
    override lateinit var drawerIconSection1: TypedArray

    /**
     * The nav drawer's second icon section.
     */
    override lateinit var drawerIconsSection2: TypedArray

    /**
     * Menu top level items.
     */
    override var mDrawerTitles: Array<Children?>? = null

    /**
     * Menu second level items.
     */
    override var categoryNames: Array<Children?>? = null

    /**
     * Selected Category
     */
    override var selectedCategory: Children? = null
    override var selectedProductCategory: Children? = null

    /**
     * Menu second level product category images.
     */
    override var productCategoriesImages: Array<Drawable>? = null

    /**
     * Menu third level items.
     */
    override var subCategoryNames: Array<Children?>? = null


    /**
     * Menu third level product sub-category images.
     */
    override var productSubCategoriesImages: Array<Drawable>? = null


    override var dropdownVisible: Boolean = false
    override var mainMenuCategoryElementsCount: Int = 0

    /**
     * The [View] this [NavigationViewModel] is associated with.
     */
    override lateinit var view: NavigationInterface.View

    /**
     * Attaches the view and initialises the profile, places, store and drawer.
     */
    override fun attachView(view: NavigationInterface.View) {
        // Assigned first because initStore and the other steps below call into view, and reading
        // the lateinit before this would throw.
        this.view = view
        // Gives menuUtil a back-reference to this model before any drawer data is loaded.
        menuUtil.viewModel = this
        requestCategoryImagesFromCms()
        // Null when any link in the cached user response is missing, and a null profile makes
        // initStore return without touching the header.
        profile = profileDataUtil.userResponse?.message?.profile
        // Applied before the store and adapter setup so that resources resolved after this point
        // use the saved locale.
        initConfig()
        initPlaces()
        initStore()
        initDrawerAdapter()
        // Called last, once the adapter, profile and store state are in place.
        view.initDrawerList()
    }

    /**
     * Refreshes the active orders once a view is attached.
     */
    override fun resume() {
        // resume may run before attachView, and the order callbacks call into view, so without
        // this check they would hit an unset lateinit.
        if (this::view.isInitialized) {
            getActiveOrders()
        }
    }

    override fun initDrawerAdapter() {
        loadSubMenuFromStorage()
    }

    override fun initConfig() {
        loadLanguage()
    }

    override fun initStore() {
        // With no profile, neither the loader nor the store details are changed.
        if (profile == null) {
            return
        }
        val place: Place? = placeUtil.selectedPlace
        // A missing place or a missing or empty chain name means no usable store is selected yet. The loader
        // stays visible while userUtil resolves the store for this profile.
        if (place == null || place.chain?.name.isNullOrEmpty()) {
            view.showDrawerStoreLoader(true)
            userUtil.checkForCorrectStore(place, profile)
        } else {
            // The loader is hidden before the header is filled from a place that is known to have
            // a chain name.
            view.showDrawerStoreLoader(false)
            checkTheme()
            view.updateDrawerStoreColors(place!!)
            view.updateDrawerStoreName(place!!)
            view.updateDrawerStoreLogo(place!!)
            // Opening times load asynchronously after the rest of the header has been drawn.
            fetchDrawerOpeningTimes(place!!)
        }
    }

    private fun fetchDrawerOpeningTimes(place: Place) {
        // The request runs on the IO scheduler and the result is handled on the main thread,
        // because the callback updates the view. A null response, an empty list or a failed
        // request leaves the header as drawn.
        retailerApiUtil.getPlaceOpeningTimes(place.uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response != null && !response.openingTimes.isEmpty()) {
                        // Mutates the passed place and saves it back as the selected place, so
                        // later reads of placeDataUtil see the opening times.
                        place.openingTimes = response.openingTimes
                        placeDataUtil.selectedPlace = place
                        view.updateStoreOpeningTimes(place, placeUtil)
                    }
                }, { })
    }

    /**
     * Sets and loads the language specified as the App's language.
     */
    fun loadLanguage() {
        val primaryLanguage = sharedPrefsUtil.getLocale()
        // Sets the JVM default locale for formatting, while updateConfiguration below makes this
        // context's resources resolve in the same locale.
        Locale.setDefault(primaryLanguage)
        val config = Configuration()
        config.locale = primaryLanguage
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }

    override fun initiateObservers() {
        // Starts a new container, so a later clearObservers affects only subscriptions added from
        // here on, including those from getActiveOrders.
        subscription = CompositeDisposable()
        // Each CartResponse posted on the bus updates the badge on the main thread.
        subscription.add(RxBus.listen(CartResponse::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ cartResponse -> populateCartBadgeText(cartResponse) }))

        // Reads the current cart once, so the badge is correct without waiting for a bus event.
        getCartBadgeText()
    }

    fun getCartBadgeText() {
        cartDataUtil.cartResponse
                .subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ response: CartResponse? ->
                    if (response != null) {
                        // A null response leaves the badge unchanged.
                        populateCartBadgeText(response)
                    }
                })
    }

    fun populateCartBadgeText(cartResponse: CartResponse) {
        // A total of zero or less hides the badge; a total of 3 shows it with the text "3". The !!
        // calls throw if the view exposes no badge.
        if (cartResponse.message.shoppingList.totalAmount <= 0) {
            view.cartIconBadge!!.visibility = View.GONE
        } else {
            view.cartIconBadge!!.visibility = View.VISIBLE
            view.cartIconBadge!!.text =
                    cartResponse.message.shoppingList.totalAmount.toString()
        }
    }

    override fun clearObservers() {
        // clear disposes the current subscriptions but leaves the container usable, so
        // getActiveOrders can still add to it afterwards.
        subscription.clear()
    }

    override fun getActiveOrders() {
        // Only a non-null response with status 200 is stored.
        subscription.add(foodieApiUtil.processingOrderList
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({ response: FoodieOrderListResponse? ->
                    if (response != null && response.status == 200) {
                        ordersDataUtil.orderListResponse = response
                        // The drawer submenu is reloaded right after the new order list is saved.
                        loadSubMenuFromStorage()
                    }
                    // The refresh indicator is stopped on every outcome, including errors left
                    // after the retries, so pull-to-refresh always ends.
                    view.setSwipeRefreshLayoutFalse()
                }, { view.setSwipeRefreshLayoutFalse() })
        )
    }
}
