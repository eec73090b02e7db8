/*
 * Drives a store detail screen. getPlaceQuery fetches the place and its store record in parallel,
 * copies the transition fields onto the place, and hands it to show, which fills the view and
 * starts a separate opening-times request. Selecting a store and toggling favourites update local
 * state (placeDataUtil and a JSON list in shared preferences) and call the backend. Every request
 * is added to one CompositeDisposable that detachView clears, and attachView must run before any
 * method that touches view.
 */
package foodie.store

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import foodie.api.FoodieApiInterface
import foodie.api.RetailerApiInterface
import foodie.apiresponses.store.OpeningTime
import foodie.apiresponses.store.Place
import foodie.apiresponses.store.PlaceResponse
import foodie.apiresponses.store.SelectedStoreResponse
import foodie.apiresponses.store.Store
import foodie.cart.CartUtil
import foodie.profile.ProfileDataUtil
import foodie.stores.PlaceDataUtil
import foodie.util.Optional
import foodie.util.PlaceUtil
import foodie.util.SharedPrefsUtil

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class StoreViewModel(
    private val retailerApi: RetailerApiInterface,
    private val foodieApi: FoodieApiInterface,
    val context: Context
) : StoreInterface.ViewModel {

    /**
     * clear() in detachView disposes the pending requests but leaves the container usable, so a
     * later attachView can start new ones.
     */
    private var subscription: CompositeDisposable = CompositeDisposable()
    val sharedPrefsUtil = SharedPrefsUtil(context)
    val placeDataUtil = PlaceDataUtil(context)
    val placeUtil = PlaceUtil(context)
    val profileDataUtil = ProfileDataUtil(context)

    /**
     * Reading this before attachView throws UninitializedPropertyAccessException.
     */
    lateinit var view: StoreInterface.View

    /**
     * zipWith emits only once both the place and the store lookup have emitted; getStore turns its
     * own failures into an empty Optional, so only a failing getPlace reaches the error branch.
     */
    override fun getPlaceQuery(guid: String) {
        view.showLoader(true)
        subscription.add(
            retailerApi.getPlace(guid)
                .zipWith(getStore(guid), BiFunction<PlaceResponse, Optional<Store?>, Place> { response, optional ->
                    val place = response.place
                    // An empty store result leaves transitioned false and transitionConfig null.
                    place.transitioned = optional.orNull()?.transitioned ?: false
                    place.transitionConfig = optional.orNull()?.transitionConfig
                    place
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ place ->
                    view.showLoader(false)
                    show(place)
                }, {
                    view.showLoader(false)
                    view.showError()
                })
        )
    }

    override fun attachView(view: StoreInterface.View) {
        this.view = view
    }

    /**
     * The view reference is kept; only the in-flight callbacks are dropped, so they no longer call
     * into a detached view.
     */
    override fun detachView() {
        subscription.clear()
    }

    fun getMarketingImage(place: Place): String? {
        // Returns the url of the first image typed "marketing", or null when there is none.
        return place.images.firstOrNull { it.type == "marketing" }?.url
    }

    override fun getStoreOpeningTimes(place: Place) {
        // The week number comes from a Finnish-locale Calendar, so week boundaries follow that
        // locale's week rules rather than the device default.
        val week: String = Calendar.getInstance(Locale("fi", "Fi")).get(Calendar.WEEK_OF_YEAR).toString()
        subscription.add(
            retailerApi.getPlaceWeeklyOpeningTimes(place.uuid, week)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { response ->
                    val openingTimes: List<OpeningTime> = response.openingTimes ?: listOf()
                    // Caching the list on the place lets later code reuse it without another
                    // request; a missing list becomes empty.
                    place.openingTimes = openingTimes
                    view.showOpeningTimes(place, openingTimes, week)
                }
        )
    }

    override fun loadFeedbackPage(place: Place) {
        // The page is chosen by the place's extId, not its uuid.
        val url = "https://feedback.example/palaute/toimipaikat/" + place.extId
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }

    override fun selectStore(place: Place) {
        view.showLoader(true)
        val params = profileDataUtil.resolveParams(place)
        // Compared with ==, so Place.equals decides whether the place is already selected; if it
        // is, no request is sent and the loader is hidden again.
        if (placeDataUtil.selectedPlace == place) {
            view.showLoader(false)
            return
        }
        subscription.add(
            foodieApi.setUserProfile(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    view.showLoader(false)
                    // A null body and any status other than 200 are both handled like a network
                    // failure.
                    if (response == null || response.status != 200) {
                        view.showError()
                        view.updateStoreSelectIcon(place, false)
                    } else {
                        profileDataUtil.userResponse = response
                        view.updateStoreSelectIcon(place, true)
                        // The selection is stored before onStoreSelected so the view already sees
                        // the new place, and the cart is refreshed only after that.
                        setSelectedPlace(place)
                        view.onStoreSelected()
                        CartUtil(context).refreshCart()
                    }
                }, {
                    view.showLoader(false)
                    view.showError()
                    view.updateStoreSelectIcon(place, false)
                })
        )
    }

    private fun setSelectedPlace(place: Place) {
        placeDataUtil.selectedPlace = place
    }

    /**
     * Deserialises the stored JSON on every access and returns null when nothing has been saved
     * yet.
     */
    override val favoritePlaces: List<Place>? get() {
        if (sharedPrefsUtil.getFavouritePlaces() == null) {
            return null
        }
        val listType = object : TypeToken<ArrayList<Place?>?>() {}.type
        return Gson().fromJson(sharedPrefsUtil.getFavouritePlaces(), listType)
    }

    /**
     * Toggles on the uuid match used by isPlaceFavorite.
     */
    override fun favoriteClickHandler(place: Place) {
        if (isPlaceFavorite(place)) {
            removeFavorite(place)
        } else {
            addFavorite(place)
        }
    }

    override fun addFavorite(place: Place) {
        // The view and local list change before the request; a failed request only shows an error
        // and leaves the local change in place.
        view.updateFavoriteView(true)
        addFavouritePlaceLocal(place)
        subscription.add(
            foodieApi.addStoreFavourite(place.uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response == null || response.status != 200) {
                        view.showError()
                    }
                }, {
                    view.showError()
                })
        )
    }

    override fun removeFavorite(place: Place) {
        // Same order as addFavorite: view and local list first, then the backend call.
        view.updateFavoriteView(false)
        removeFavouritePlaceLocal(place)
        subscription.add(
            foodieApi.removeStoreFavourite(place.uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response == null || response.status != 200) {
                        view.showError()
                    }
                }, {
                    view.showError()
                })
        )
    }

    private fun removeFavouritePlaceLocal(place: Place) {
        // Returns without writing anything when no list has been stored yet.
        val places: MutableList<Place> = favoritePlaces?.toMutableList() ?: return
        // Matches uuids exactly, dashes included.
        places.removeAll {p -> p.uuid == place.uuid }
        sharedPrefsUtil.setFavouritePlaces(Gson().toJson(places))
    }

    private fun addFavouritePlaceLocal(place: Place) {
        // With no stored list, a new list is started with just this place.
        val places: MutableList<Place> = favoritePlaces?.toMutableList() ?: mutableListOf()
        var contains = false
        // UUIDs are compared with dashes stripped
        for (storedPlace in places) {
            if (storedPlace.uuid.replace("-", "") == place.uuid.replace("-", "")) {
                contains = true
            }
        }
        // For example a stored "a1-b2" and a new "a1b2" count as the same place, so the list is
        // saved again without a duplicate.
        if (!contains) {
            places.add(place)
        }
        sharedPrefsUtil.setFavouritePlaces(Gson().toJson(places))
    }

    override fun isPlaceFavorite(place: Place): Boolean {
        val places = favoritePlaces
        if (places != null) {
            for (storedPlace in places) {
                // Exact comparison, so a stored uuid that differs only in dashes is not reported
                // as a favourite.
                if (storedPlace.uuid == place.uuid) {
                    return true
                }
            }
        }
        return false
    }

    override fun isPlaceSelected(place: Place): Boolean {
        if (placeDataUtil.selectedPlace == null) {
            return false
        }
        // Selection is checked by uuid here, while selectStore compares whole places with ==.
        return placeDataUtil.selectedPlace!!.uuid == place.uuid
    }

    // Failed or non-200 store lookups yield an empty Optional so the place still loads
    private fun getStore(guid: String): Observable<Optional<Store?>> {
        return foodieApi.getStore(guid)
            .map<Optional<Store?>> { response: SelectedStoreResponse ->
                if (response.status != 200) {
                    // An empty Optional lets the zip in getPlaceQuery still produce a place with
                    // default transition fields.
                    return@map Optional.of(null)
                }
                return@map Optional.of(response.message.store)
            }
            .onErrorReturn { Optional.of(null) }
    }

    private fun show(place: Place) {
        // Favourite and selection states come from local storage only, with no request.
        view.updateFavoriteView(isPlaceFavorite(place))
        view.updateOnClickListeners(place)
        view.updateStoreSelectIcon(place, isPlaceSelected(place))
        val image: String? = getMarketingImage(place)
        if (image != null) {
            view.showMarketingImage(image)
        }
        // Runs asynchronously; its result reaches the view later through showOpeningTimes, after
        // the other sections below are filled.
        getStoreOpeningTimes(place)
        view.showStoreInfo(place)
        view.showPhoneNumbers(place)
        view.showLocation(place)
        view.showTransitionBanner(place)
        view.setAddOnServices(place)
        view.generateStoreLayout(place)
    }
}
