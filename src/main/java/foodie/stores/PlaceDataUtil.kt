/*
 * Persists place data in shared preferences as Gson JSON strings: the place list, the selected
 * place and the selected slot reservation. It also keeps the last pickup location guid and a
 * transition flag. The list is read and written through RxJava sources that do their work only
 * when subscribed. A one-day age check decides whether the stored list needs refreshing.
 */
package foodie.stores

import android.content.Context

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import foodie.apiresponses.store.Place
import foodie.apiresponses.store.SlotReservationResponse
import foodie.util.setSelectedPlaceInfo
import foodie.util.SharedPrefsUtil

import io.reactivex.Flowable
import io.reactivex.Observable

import java.util.concurrent.TimeUnit

class PlaceDataUtil(context: Context) {

    val sharedPrefsUtil: SharedPrefsUtil by lazy {
        SharedPrefsUtil(context)
    }

    val gson by lazy {
        Gson()
    }

    /**
     * Each subscription rereads and parses the stored JSON. When no list has been saved, Gson
     * returns null and an empty list is emitted instead.
     */
    val places: Flowable<List<Place>> get() {
        return Flowable.fromCallable {
            val type = object : TypeToken<ArrayList<Place>>() {
            }.type
            val placesJson = sharedPrefsUtil.places
            gson.fromJson<ArrayList<Place>>(placesJson, type) ?: ArrayList()
        }

    }

    /**
     * Nothing is written until the returned Observable is subscribed.
     */
    fun setPlaces(stores: List<Place>): Observable<Unit> {
        return Observable.fromCallable { setPlacesBlocking(stores) }
    }

    fun setPlacesBlocking(stores: List<Place>) {
        sharedPrefsUtil.places = gson.toJson(stores)
    }

    /**
     * Returns true once more than one day (86,400,000 ms) has passed since the stored update time.
     * For example, an update 25 hours ago gives true, and exactly 24 hours ago gives false.
     */
    fun placeDataRefreshRequired(): Boolean {
        val oneDayTime = TimeUnit.DAYS.toMillis(1)
        val placeUpdationTime = sharedPrefsUtil.placeUpdationTime
        val timeSinceOfLastPlaceDataRefresh = System.currentTimeMillis() - placeUpdationTime
        return timeSinceOfLastPlaceDataRefresh > oneDayTime
    }

    var transitionDataInitialized: Boolean get() = sharedPrefsUtil.transitionDataInitialized
    set(value) {
        sharedPrefsUtil.transitionDataInitialized = value
    }

    var selectedPlace: Place? get() {
        val serializedInfo = sharedPrefsUtil.selectedPlace
        // When nothing is stored, it returns null without calling Gson.
        return if(serializedInfo != null) gson.fromJson(serializedInfo, Place::class.java) else null
    }

    set(selectedPlace) {
        // Besides storing the JSON, the setter passes the place to the Crashlytics instance
        // through setSelectedPlaceInfo.
        sharedPrefsUtil.selectedPlace = gson.toJson(selectedPlace)
        FirebaseCrashlytics.getInstance().run {
            setSelectedPlaceInfo(selectedPlace)
        }

    }

    var lastPickupLocationGuid: String? get() = sharedPrefsUtil.lastPickupLocationGuid
    set(lastPickupLocationGuid) {
        sharedPrefsUtil.lastPickupLocationGuid = lastPickupLocationGuid
    }

    var selectedSlotData : SlotReservationResponse?
    set(slotReservationResponse) {
        sharedPrefsUtil.selectedSlotData = gson.toJson(slotReservationResponse)
    }

    get() {
        // A missing stored value returns null before any parsing.
        val data = sharedPrefsUtil.selectedSlotData ?: return null
        return gson.fromJson(data, SlotReservationResponse::class.java)
    }
}
