/*
 * Loads the app's startup data when the network is available. It fetches places, then either
 * registers an anonymous user or, if a session exists, loads the profile, the processing orders
 * and the collection stores. A successful profile load then triggers the selected-place lookup and
 * the shopping-cart load. Results are cached in the data-util helpers and pushed to three
 * ReplaySubjects, so observers that subscribe late still get every value. Each network call runs
 * on the IO scheduler and delivers on the main thread, so the helpers are only written from the
 * main thread.
 */
package foodie.api

import android.app.Activity
import android.content.Context
import android.util.Log

import foodie.apiresponses.cart.CartResponse
import foodie.apiresponses.order.FoodieOrderListResponse
import foodie.apiresponses.store.Place
import foodie.apiresponses.user.Profile
import foodie.apiresponses.user.UserResponse
import foodie.cart.CartDataUtil
import foodie.profile.ProfileDataUtil
import foodie.stores.PlaceDataUtil
import foodie.util.ConfigUtil
import foodie.util.FoodieApiUtil
import foodie.util.NetworkUtil
import foodie.util.OrdersDataUtil
import foodie.util.PickupStoresUtil
import foodie.util.PlaceUtil
import foodie.util.RetailerApiUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.RxBus
import foodie.util.SharedPrefsUtil
import foodie.util.UserUtil

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject

/**
 * The context must be an Activity. The cast happens lazily on the first network check in start,
 * and any other context throws ClassCastException there.
 */
class DataInitializer(context: Context) {

    /**
     * Every helper below is created lazily on first access, so paths that never touch a helper
     * never build it.
     */
    private val activity: Activity by lazy {
        context as Activity
    }

    private val sharedPrefsUtil: SharedPrefsUtil by lazy {
        SharedPrefsUtil(context)
    }

    private val cartDataUtil: CartDataUtil by lazy {
        CartDataUtil(context)
    }

    private val placeDataUtil: PlaceDataUtil by lazy {
        PlaceDataUtil(context)
    }

    private val profileDataUtil: ProfileDataUtil by lazy {
        ProfileDataUtil(context)
    }

    private val foodieApiUtil: FoodieApiUtil by lazy {
        FoodieApiUtil(context)
    }

    private val retailerApiUtil: RetailerApiUtil by lazy {
        RetailerApiUtil(ConfigUtil().httpBaseRetail)
    }

    private val userUtil: UserUtil by lazy {
        UserUtil(context)
    }

    private val placeUtil: PlaceUtil by lazy {
        PlaceUtil(context)
    }

    private val ordersDataUtil: OrdersDataUtil by lazy {
        OrdersDataUtil(context)
    }

    private val pickupStoresUtil: PickupStoresUtil by lazy {
        PickupStoresUtil(context)
    }

    /**
     * Unbounded replay: each place emitted here is replayed to every later subscriber, not only
     * the latest one.
     */
    private val selectedPlaceNotifier: ReplaySubject<Place> = ReplaySubject.create()

    private val cartNotifier: ReplaySubject<CartResponse> = ReplaySubject.create()

    private val userLoadedNotifier: ReplaySubject<Profile> = ReplaySubject.create()

    /**
     * Holds only the order-listing and collection-store subscriptions; the other calls in this
     * class are not added to it.
     */
    private val subscription = CompositeDisposable()

    /**
     * Exposed as a plain Observable, so callers can subscribe but cannot push values into the
     * subject.
     */
    val selectedPlaceObserver: Observable<Place> get() {
        return selectedPlaceNotifier
    }

    val cartObserver: Observable<CartResponse> get() {
        return cartNotifier
    }

    val userLoadedObserver: Observable<Profile> get() {
        return userLoadedNotifier
    }

    /**
     * When offline it returns without loading anything, and none of the three observers emits.
     */
    fun start() {
        if (!NetworkUtil.isNetworkConnected(activity)) {
            return
        }

        initData()
        initUserData()
    }

    private fun initData() {
        loadPlaces()
    }

    /**
     * A null or empty session key means there is no user yet, so an anonymous one is registered
     * before the profile can be loaded.
     */
    private fun initUserData() {
        val sessionKey = sharedPrefsUtil.getSessionKey()

        if (sessionKey.isNullOrEmpty()) {
            createAnonymousUser()
        } else {
            loadUserProfile()
            loadOrderListing()
            loadCollectionStores()
        }
    }

    private fun createAnonymousUser() {
        // Expects the username at index 0 and the password at index 1.
        val anonUserCredentials = userUtil.getAnonUserCredentials()
        val username: String = anonUserCredentials[0]
        val password: String = anonUserCredentials[1]

        foodieApiUtil.registerAnonUser(username, password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->

                if (response == null || response.status != 200) {
                    return@subscribe
                }
                // The new session key is saved first, then the same profile chain runs as for a
                // returning session. Orders and collection stores are not loaded on this path.
                sharedPrefsUtil.setSessionKey(response.message.auth.session_key)
                loadUserProfile()
            }, {
                println("AnonUser failed with $it")
            })
    }

    private fun loadUserProfile() {
        foodieApiUtil.userProfile
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response == null || response.status != 200) {
                    return@subscribe
                }
                profileDataUtil.userResponse = response
                // This saved guid is the fallback that loadSelectedPlace matches against when no
                // selected place is stored.
                sharedPrefsUtil.setStoreGuid(response.message.profile.selectedStoreGuid)
                initUserDetails()
            }, { Log.e("userProfile", "failed with $it") })
    }

    private fun initUserDetails() {
        loadSelectedPlace()
        loadShoppingCart()

        // The profile is emitted only when sharedPrefsUtil reports a stored user response, but the
        // value sent is read from profileDataUtil.
        if (sharedPrefsUtil.getUserResponse() != null) {
            val userResponse: UserResponse = profileDataUtil.userResponse!!
            userLoadedNotifier.onNext(userResponse.message.profile)
        }
    }

    private fun loadSelectedPlace() {
        // Prefers the uuid of the previously selected place and falls back to the stored store
        // guid, which may be null.
        val uuid: String?
        if (sharedPrefsUtil.getSelectedPlace() != null) {
            val selectedPlace = placeDataUtil.selectedPlace!!
            uuid = selectedPlace.uuid
        } else {
            uuid = sharedPrefsUtil.getStoreGuid()
        }

        placeDataUtil.places
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { list ->
                try {
                    // first throws NoSuchElementException when nothing matches, including an empty
                    // list or a null uuid. That exception leads to the server lookup below.
                    val place: Place = list.first {
                        // Dashes are stripped only from the list entries. For example, a list uuid
                        // "ab-12" matches a stored "ab12", but a stored "ab-12" never matches.
                        it.uuid.replace("-", "") == uuid
                    }

                    if (place != null) {
                        placeDataUtil.selectedPlace = place
                        selectedPlaceNotifier.onNext(place)
                    }
                } catch (nse: NoSuchElementException) {
                    // if the stored place is not in list then load it from server
                    uuid?.let { getPlace(it) }
                }
            }
    }

    private fun getPlace(placeId: String) {
        // Used when the wanted place is not in the local list. The place is fetched from the
        // retailer API and becomes the selected place.
        retailerApiUtil.getPlace(placeId)
            .retryWhen(RetryWithDelayObservable(3, 1000))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A null response or a null place emits nothing.
                if (it?.place != null) {
                    val place: Place = it.place
                    placeDataUtil.selectedPlace = place
                    // Stores the uuid exactly as the server returned it, so the next lookup strips
                    // the list's dashes to compare against it.
                    sharedPrefsUtil.setStoreGuid(place.uuid)
                    selectedPlaceNotifier.onNext(place)
                }
            }, { error ->
                selectedPlaceNotifier.onError(error)
            })
    }

    private fun loadPlaces() {
        // The emitted value is ignored; only the effects of getPlaces(true) matter here, and
        // failures are just logged.
        placeUtil.getPlaces(true)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, { Log.e("getPlaces", "failed with $it") })
    }

    /**
     * A 200 caches the cart, emits it and publishes it on RxBus. A 404 triggers a cart creation,
     * which is handled the same way if it returns 200. Any other status is ignored.
     */
    private fun loadShoppingCart() {
        foodieApiUtil.shoppingList
            .retryWhen(
                RetryWithDelayObservable(3, 1000)
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                // loading success 200
                if (response != null && response.status == 200) {
                    cartDataUtil.saveCartResponse(response)
                    cartNotifier.onNext(response)
                    RxBus.publish(response)
                    Log.e("getShoppingCart", "notifyDone")
                } else if (response != null && response.status == 404) {
                    //first time create cart 404
                    foodieApiUtil.cartCreate
                        .retryWhen(
                            RetryWithDelayObservable(
                                3,
                                1000
                            )
                        )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response2 ->
                            Log.e(
                                "getCartCreate",
                                "getCartCreate loading success: " + response.status
                            )
                            if (response2 != null && response2.status == 200) {
                                cartDataUtil.saveCartResponse(response2)
                                cartNotifier.onNext(response2)
                                RxBus.publish(response2)
                            }
                        }, { Log.e("getCartCreate", "failed with $it") })
                }
            }, { Log.e("getShoppingCart", "failed with $it") })
    }

    /**
     * Each response replaces the cached order list. retryWhen comes after observeOn here, so
     * resubscription is set up from the main thread.
     */
    private fun loadOrderListing() {
        subscription.add(
            foodieApiUtil.processingOrderList
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe { response: FoodieOrderListResponse ->
                    ordersDataUtil.orderListResponse = (
                        response
                    )
                }
        )
    }

    /**
     * Each response replaces the cached pickup stores, using the same retry setup as the order
     * listing.
     */
    private fun loadCollectionStores() {
        subscription.add(
            foodieApiUtil.getCollectionStores()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe { response ->
                    pickupStoresUtil.pickupStoresResponse = (
                        response
                    )
                }
        )
    }
}
