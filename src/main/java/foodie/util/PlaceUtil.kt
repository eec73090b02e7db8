/*
 * Holds the helpers for stores (places). It switches the selected store through the profile API,
 * then saves it and refreshes the cart. It loads the place list and adds transition data to it,
 * keeps favourites as a JSON string in shared preferences, and resolves theme colours from
 * resources by chain name. It also formats opening times, groups delivery slots by day and sorts
 * places by distance. The place list, the selected place, the slot data and the transition flag
 * live in PlaceDataUtil. The theme-refresh flags and the favourites live in SharedPrefsUtil, so
 * every PlaceUtil instance sees the same state.
 */
package foodie.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log
import com.lordalio.Foodie.R
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import foodie.InternalConfig
import foodie.apiresponses.entry.Allocation
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.order.Store
import foodie.apiresponses.store.OpeningTime
import foodie.apiresponses.store.Place
import foodie.apiresponses.store.PlaceTheme
import foodie.apiresponses.store.Slot
import foodie.apiresponses.store.SlotReservationResponse
import foodie.apiresponses.store.TransitionedStore
import foodie.cart.CartUtil
import foodie.indoormaps.IndoorMapActivity
import foodie.profile.ProfileDataUtil
import foodie.stores.PlaceDataUtil
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections

/**
 * Every resource lookup goes through the given context, and setSelectedPlace also uses it as the
 * Activity to restart, so a non-Activity context makes that call throw.
 */
class PlaceUtil(private val context: Context) {
    companion object {
        val DELIVERY = 0
        val COLLECT = 1
    }

    /**
     * Holds the favourites JSON and the themeUpdated / homeThemeUpdated flags that the
     * store-change methods set.
     */
    private val sharedPrefsUtil = SharedPrefsUtil(context)
    /**
     * Shared store of the cached place list, the selected place, the selected slot data and the
     * transitionDataInitialized flag.
     */
    private val placeDataUtil = PlaceDataUtil(context)
    private val profileDataUtil = ProfileDataUtil(context)
    /**
     * This instance is used here only for setUserProfile; foodieApiUtil below serves the
     * transitioned-stores call.
     */
    private val foodieApi = FoodieApiUtil(context)
    private val retailerApiUtil: RetailerApiUtil = RetailerApiUtil(ConfigUtil().httpBaseRetail)
    private val foodieApiUtil = FoodieApiUtil(context)

    @SuppressLint("CheckResult")
    fun changeStore(storeGuid: String): PublishSubject<Place?> {

        // A PublishSubject does not replay, so only subscribers attached before the io-thread
        // lookup emits receive the result.
        val publishSubject = PublishSubject.create<Place?>()

        // This subscription is not kept, so it stays active until the places stream ends. If no
        // place has the given uuid, the subject never emits or terminates.
        placeDataUtil.places.subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe { places: List<Place> ->
                val place = places.firstOrNull { it.uuid == storeGuid }

                if (place != null) {
                    // Passes through the overload's outcome: a place, an error, or a bare
                    // completion when that place is already selected.
                    changeStore(place).subscribe(
                        {
                            if (it != null) {
                                publishSubject.onNext(it)
                            } else {
                                // A null place from the inner subject becomes an error instead of
                                // an item.
                                publishSubject.onError(IllegalArgumentException("Null place!"))
                            }
                        },
                        { error ->
                            publishSubject.onError(error)
                        },
                        { publishSubject.onComplete() }
                    )
                }
            }


        return publishSubject
    }

    @SuppressLint("CheckResult")
    fun changeStore(place: Place): PublishSubject<Place?> {
        val publishSubject = PublishSubject.create<Place?>()

        val profileParams = profileDataUtil.resolveParams(place)
        // Compares with Place equality, not by uuid, so an equal place skips the network call and
        // only completes.
        if (placeDataUtil.selectedPlace != place) {
            foodieApi.setUserProfile(profileParams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response != null && response.status == 200) {
                        profileDataUtil.userResponse = response
                        // The selection is saved only after the server accepted the new profile,
                        // and the cart is refreshed before subscribers get the place on the main
                        // thread.
                        saveSelectedPlace(place)

                        // refresh the cart
                        val cartUtil = CartUtil(context)
                        cartUtil.refreshCart()

                        publishSubject.onNext(place)
                    } else {
                        publishSubject.onError(Throwable())
                    }
                }, { error ->
                    publishSubject.onError(error)
                })
        } else {
            // Already the selected store: nothing to change. A completed subject also completes
            // subscribers that come later.
            publishSubject.onComplete()
        }

        return publishSubject
    }

    /**
     * Marks both theme flags so themed screens reapply colours, but unlike setSelectedPlace it
     * does not restart the activity.
     */
    private fun saveSelectedPlace(place: Place) {
        sharedPrefsUtil.themeUpdated = true
        sharedPrefsUtil.homeThemeUpdated = true
        placeDataUtil.selectedPlace = place
        sharedPrefsUtil.themeUpdated = true
    }

    /**
     * Each cached list is handled in one of three ways. With refresh true and an empty or stale
     * cache, places are fetched from the retailer API and enriched. Once transition data is
     * initialized, the cache is returned as it is. Otherwise the cached list is enriched. Example:
     * getPlaces(true) with an empty cache makes a network fetch, while getPlaces() with a
     * non-empty cache never does.
     */
    fun getPlaces(refresh: Boolean = false): Flowable<List<Place>> {
        return placeDataUtil.places.flatMap { places ->
            if (refresh && (places.isEmpty() || placeDataUtil.placeDataRefreshRequired())) {
                getPlacesWithTransitionData(
                    retailerApiUtil.getPlaces().map { res -> res.places }
                )
            } else {
                if (placeDataUtil.transitionDataInitialized) {
                    Flowable.just(places)
                } else {
                    getPlacesWithTransitionData(Observable.just(places))
                }
            }
        }
    }

    /**
     * Keeps only places that have a home_delivery option; places that only offer click_and_collect
     * are dropped.
     */
    fun getDeliveryOrPickupPlaces(places: List<Place>): List<Place> {
        val filterPlaceses = ArrayList<Place>()
        for (place in places) {
            if (isDeliverable(place)) {
                filterPlaceses.add(place)
            }
        }
        return filterPlaceses
    }

    fun setPlaces(places: List<Place>): Observable<Unit> {
        return placeDataUtil.setPlaces(places)
    }

    /**
     * Stores the raw string as given; the other favourite methods write a Gson-serialized
     * List<Place> here.
     */
    fun setFavouritePlaces(placesString: String) {
        sharedPrefsUtil.favouritePlaces = placesString
    }

    /**
     * gets favoite places
     */
    fun getFavouritePlaces(): List<Place>? {
        // Parses the stored JSON again on every call, so each call returns a new list; null means
        // nothing has been stored yet.
        if (sharedPrefsUtil.favouritePlaces != null) {
            val gson = Gson()
            val listType = object : TypeToken<ArrayList<Place>>() {

            }.type
            return gson.fromJson<List<Place>>(sharedPrefsUtil.favouritePlaces, listType)
        }
        return null
    }

    fun isPlaceFavorite(p: Place): Boolean {
        // Favourites match by uuid, so a stale copy of a place still counts as favourite.
        if (getFavouritePlaces() != null) {
            for (temp in getFavouritePlaces()!!) {
                if (temp.uuid == p.uuid) {
                    return true
                }
            }
        }

        return false
    }

    fun isSelectedPlace(p: Place): Boolean {

        // Matches by uuid against the place held in PlaceDataUtil; no selection means false.
        if (selectedPlace != null) {
            return selectedPlace!!.uuid == p.uuid
        }

        return false
    }

    /**
     * Appends the place at the end unless a favourite with the same uuid exists, writes the whole
     * list back, and returns what was written.
     */
    fun addFavouritePlace(p: Place): List<Place> {
        val placesToBeAdded = ArrayList<Place>()
        if (getFavouritePlaces() == null) {
            placesToBeAdded.add(p)
        } else {
            placesToBeAdded.addAll(getFavouritePlaces()!!)

            if (!isPlaceFavorite(p)) {
                placesToBeAdded.add(p)
            }
        }
        val gson = Gson()
        val json = gson.toJson(placesToBeAdded!!)
        setFavouritePlaces(json)

        return placesToBeAdded
    }

    /**
     * Returns null without writing when nothing is stored. Otherwise it drops every entry with the
     * place's uuid and rewrites the list, even if nothing matched.
     */
    fun removeFavouritePlace(p: Place): List<Place>? {
        val placesToBreMoved = ArrayList<Place>()
        if (getFavouritePlaces() == null) {
            return null
        } else {
            placesToBreMoved.addAll(getFavouritePlaces()!!)

            placesToBreMoved.removeAll { tempPlace -> tempPlace.uuid == p.uuid }
        }
        val gson = Gson()
        val json = gson.toJson(placesToBreMoved!!)
        setFavouritePlaces(json)

        return placesToBreMoved
    }

    /**
     * Returns the first place whose uuid equals id, or null.
     */
    fun getPlaceById(places: List<Place>, id: String): Place? {
        for (place in places) {
            if (place.uuid == id) {
                return place
            }
        }
        return null
    }

    /**
     * A place with no chain, or a chain without extId, gets the default green and white colours,
     * the default style and a dark flag. Otherwise the style comes from "AppTheme" plus extId, and
     * the colours come from resources named after the formatted chain name, for example
     * x_brand_color and x_fore_color when the formatter yields x.
     */
    fun getPlaceTheme(place: Place): PlaceTheme {
        val chain = place.chain

        if (chain?.extId == null) {
            return PlaceTheme(
                color = context.resources.getColor(R.color.prisma_green),
                textColor = context.resources.getColor(R.color.white),
                themeId = context.resources.getIdentifier("AppThemePrisma", "style", context.packageName),
                logoUrl = if (chain != null) chain.logoUrl else "",
                isDark = true
            )
        }

        val pPackage = context.packageName
        val brandName = Util.getFormattedChainName(place.chain!!.name) + "_brand_color"
        val textColorName = Util.getFormattedChainName(place.chain!!.name) + "_fore_color"

        val themeId = context.resources.getIdentifier("AppTheme" + place.chain!!.extId, "style", context.packageName)
        val storeName = place.chain!!.name
        // A dark theme is chosen by substring tests on the chain name; the third test ignores
        // case.
        var isDark = storeName.contains("Prisma") || storeName.contains("Chic") ||  storeName.contains("ABC", ignoreCase = true)
        try {

            val resources = context.resources
            // getIdentifier returns 0 for a missing resource, so a missing brand colour falls back
            // to the defaults. A missing fore colour alone makes getColor throw, and the bare-name
            // attempt below runs.
            val brandRes = resources.getIdentifier(brandName, "color", pPackage)
            val color: Int
            val textColor: Int
            if (brandRes != 0) {//for color
                color = resources.getColor(resources.getIdentifier(brandName, "color", pPackage))
                textColor = resources.getColor(resources.getIdentifier(textColorName, "color", pPackage))
            } else {
                color = resources.getColor(R.color.prisma_green)
                textColor = resources.getColor(R.color.white)
                // Default theme is Prisma
                isDark = true
            }

            return PlaceTheme(
                color = color,
                textColor = textColor,
                themeId = themeId,
                logoUrl = place.chain!!.logoUrl,
                isDark = isDark

            )
        } catch (e: Exception) {
            Log.e("updateStoreColors", e.message, e)
        }
        try {
            // Second attempt, reached only after the first block threw: it looks up colours named
            // only by suffix, and any failure here falls through to the defaults.
            val color = context.resources.getColor(context.resources.getIdentifier("_brand_color", "color", pPackage))
            val textColor = context.resources.getColor(context.resources.getIdentifier("_fore_color", "color", pPackage))

            return PlaceTheme(
                color = color,
                textColor = textColor,
                themeId = themeId,
                logoUrl = place.chain!!.logoUrl,
                isDark = isDark
            )
        } catch (e: Exception) {
        }
        // Last fallback keeps the chain's style id and logo but uses the default colours and the
        // dark flag.
        return PlaceTheme(
            color = context.resources.getColor(R.color.prisma_green),
            textColor = context.resources.getColor(R.color.white),
            themeId = themeId,
            logoUrl = place.chain!!.logoUrl,
            isDark = true
        )
    }

    /**
     * Same three-step fallback as getPlaceTheme for an order's Store. The style name here uses the
     * formatted chain name instead of an extId, and logoUrl is always empty.
     */
    fun getStoreTheme(store: Store): PlaceTheme {
        val brandName = Util.getFormattedChainName(store.chainName) + "_brand_color"
        val textColorName = Util.getFormattedChainName(store.chainName) + "_fore_color"
        val pPackage = context.packageName

        val themeId = context.resources.getIdentifier(
            "AppTheme" + Util.getFormattedChainName(store.chainName),
            "style",
            context.packageName
        )
        val storeName = store.chainName
        var isDark = storeName.contains("Prisma") || storeName.contains("Chic") ||  storeName.contains("ABC", ignoreCase = true)
        try {

            val resources = context.resources
            val brandRes = resources.getIdentifier(brandName, "color", pPackage)
            val color: Int
            val textColor: Int
            if (brandRes != 0) {//for color
                color = resources.getColor(resources.getIdentifier(brandName, "color", pPackage))
                textColor = resources.getColor(resources.getIdentifier(textColorName, "color", pPackage))
            } else {
                color = resources.getColor(R.color.prisma_green)
                textColor = resources.getColor(R.color.white)
                // Default theme is Prisma
                isDark = true
            }

            return PlaceTheme(
                color = color,
                textColor = textColor,
                themeId = themeId,
                logoUrl = "",
                isDark = isDark
            )
        } catch (e: Exception) {
            Log.e("updateStoreColors", e.message, e)
        }
        try {
            val color = context.resources.getColor(context.resources.getIdentifier("_brand_color", "color", pPackage))
            val textColor = context.resources.getColor(context.resources.getIdentifier("_fore_color", "color", pPackage))

            return PlaceTheme(
                color = color,
                textColor = textColor,
                themeId = themeId,
                logoUrl = "",
                isDark = isDark
            )
        } catch (e: Exception) {
        }
        return PlaceTheme(
            color = context.resources.getColor(R.color.prisma_green),
            textColor = context.resources.getColor(R.color.white),
            themeId = themeId,
            logoUrl = "",
            isDark = true
        )
    }

    /**
     * Reads components 1, 2 and 5 of PlaceTheme by position, so reordering its properties changes
     * what this returns. A dark theme yields the brand colour; otherwise it yields the fore
     * colour.
     */
    fun getTextColor(p: Place): Int {
        val (color, textColor, _, _, isDark) = getPlaceTheme(p)
        return if (isDark) {
            color
        } else {
            textColor
        }
    }

    /**
     * Get Intent to indoor-map.
     */
    fun getIndoorMapIntent(entry: Entry): Intent? {

        // Prefers the price from priceHash and uses the entry's own price only when that is null.
        val price = entry.priceHash?.price ?: entry.price

        // Returns null when the entry has no product location, so callers must check before
        // starting the activity.
        if (!entry.hasAnyProductLocation()) {
            return null
        }

        // The three parts of the location are put into the URL query as hs, f and s; a null part
        // is written as the text "null".
        val productLocation = entry.productLocationDetails()
        val hs = productLocation?.first
        val f = productLocation?.second
        val s = productLocation?.third

        val url = "https://indoor-maps.example/indoor/v1/?apiKey=API_KEY_PLACEHOLDER&hs=$hs&f=$f&s=$s"

        // The extra keys are the contract with IndoorMapActivity; price and quantity are passed as
        // strings.
        val i = Intent(context, IndoorMapActivity::class.java)
        i.putExtra("url", url)
        i.putExtra("name", entry.displayName)
        i.putExtra("subname", entry.subname)
        i.putExtra("price", "$price")
        i.putExtra("quantity", "${entry.quantity}")

        i.putExtra("imageurl", FoodieImageUtil.getImageUrl("320x480", entry.imageGuid, entry.ean));
        return i
    }

    /**
     * URL-only variant; hideProductLayout asks the map screen to leave out the product panel.
     */
    fun getIndoorMapIntent(url: String): Intent {
        val i = Intent(context, IndoorMapActivity::class.java)
        i.putExtra("url", url)
        i.putExtra("hideProductLayout", true)
        return i
    }


    /**
     * Joins the sectionUserId values with commas and no spaces, for example sections 3 and 7 give
     * "3,7"; no sections give an empty string.
     */
    fun getSections(allocation: Allocation): String {

        var coma = ""

        val sections = allocation.sections
        val sectionL = sections.size
        if (sectionL > 0) {
            var i = 0
            do {
                if (i != 0) {
                    coma += ","
                }

                coma += sections.get(i).sectionUserId

                i++
            } while (i < sectionL)
        }

        return coma
    }

    fun getPlaceLocation(loc: LatLng): Location {
        // Only latitude and longitude are set; the provider name is empty and no accuracy or time
        // is set.
        val temp = Location("")
        temp.setLatitude(loc.latitude)
        temp.setLongitude(loc.longitude)
        return temp
    }

    /**
     * Joins street, postcode and city with ", ". A null street with postcode 00100 and city X
     * gives ", 00100, X".
     */
    fun getPlaceAdress(place: Place): String {

        var temp = ""
        if (place.street != null) {
            temp = place.street.toString()
        }

        if (place.postcode != null) {
            temp += ", " + place.postcode
        }

        if (place.city != null) {
            temp += ", " + place.city
        }
        return temp
    }

    fun isDeliverable(place: Place): Boolean {

        val flag = false
        // A null deliveryOptions list throws here instead of returning false.
        for (tempDelivery in place!!.deliveryOptions!!) {

            if (tempDelivery.name == "home_delivery") {
                return true
            }

        }
        return flag
    }

    /**
     * Same scan as isDeliverable but for click_and_collect; a null deliveryOptions list also
     * throws.
     */
    fun isPickUpAvailable(place: Place): Boolean {
        val flag = false

        for (tempDelivery in place!!.deliveryOptions!!) {

            if (tempDelivery.name == "click_and_collect") {
                return true
            }

        }
        return flag
    }

    fun getMarketingImage(place: Place): String? {

        // Returns the URL of the first image typed marketing; a null images list throws.
        for (tempImage in place.images!!) {
            if (tempImage.type == "marketing") {
                return tempImage.url
            }

        }
        return null
    }

    /**
     * create opening hours for store
     */

    fun getDisplayableOpeningTime(openingTime: OpeningTime): CharSequence {
        return formDisplayableTime(openingTime)
    }

    /**
     * A null time, a null open value or details marked closed all give the closed text. Matching
     * open and close values, or 00:00 to 24:00, give "24h". Anything else gives a range, for
     * example "08:00 - 21:00".
     */
    private fun formDisplayableTime(openingTime: OpeningTime?): CharSequence {
        return if (openingTime?.open == null || !openingTime.details.isOpen) {
            context.getText(R.string.store_closed)
        } else {
            val open: String? = openingTime.open
            val close: String? = openingTime.close

            if (open == close || open == "00:00" && close == "24:00") {
                "24h"
            } else {
                "$open - $close"
            }
        }
    }

    @Throws(Exception::class)
    fun getDisplayableOpeningTime(openingTimes: List<OpeningTime>, index: Int): CharSequence {
        // An index out of range yields the closed text instead of throwing.
        val openingTime = openingTimes.getOrNull(index)
        return openingTime?.let { formDisplayableTime(it) } ?: context.getText(R.string.store_closed)
    }

    @Throws(Exception::class)
    fun getDisplayableOpeningStringForToday(place: Place): CharSequence {
        // Wraps today's hours in bold after the opening-times label; no open entry for today gives
        // the plain closed string.
        val formattedOpeningTime = getDisplayableOpeningTimeForToday(place.openingTimes)

        return if (formattedOpeningTime == null) {
            context.getString(R.string.store_closed)
        } else {
            HtmlCompat.fromHtml("${context.getString(R.string.opening_times)} <b>$formattedOpeningTime</b>")
        }
    }

    @Throws(Exception::class)
    private fun getDisplayableOpeningTimeForToday(openingTimes: List<OpeningTime>): CharSequence? {
        // Dates are parsed as yyyy-MM-dd in the default time zone. Entries that fail to parse are
        // logged and skipped, the first entry dated today wins, and null means none exists or it
        // is closed.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")

        val todayOpeningTime = openingTimes.firstOrNull { openingTime: OpeningTime ->
            try {
                val date = simpleDateFormat.parse(openingTime.date)
                date?.let { DateUtils.isToday(it) } ?: false
            } catch (e: ParseException) {
                Log.e("OpeningTime", "Wrong date format!", e)
                false
            }
        }

        return if (todayOpeningTime?.details?.isOpen == true) {
            formDisplayableTime(todayOpeningTime)
        } else {
            null
        }
    }


    /**
     * Updates only the stored selection, without theme flags or an activity restart.
     */
    fun setSelectedPlaceNoRestart(place: Place) {
        placeDataUtil.selectedPlace = place
    }

    /**
     * Stores the place, then restarts the current activity with its own intent when the context is
     * an Activity. Overriding the transition with 0, 0 after both finish and startActivity
     * suppresses the animations. The previous store's guid travels as the previous_store_guid
     * extra.
     */
    fun setSelectedPlace(place: Place,previousSelectedPlaceGuid: String? = null) {
            placeDataUtil.selectedPlace = place
            val activity = context as Activity?
            activity?.let {
                sharedPrefsUtil.themeUpdated = true
                sharedPrefsUtil.homeThemeUpdated = true
                val intent = it.intent
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                intent.putExtra("previous_store_guid", previousSelectedPlaceGuid)
                it.finish()
                it.overridePendingTransition(0, 0)
                it.startActivity(intent)
                it.overridePendingTransition(0, 0)
            }

    }

    /**
     * Reads through to PlaceDataUtil on each access, so it reflects changes made by any PlaceUtil
     * instance.
     */
    val selectedPlace: Place? get() {
        return placeDataUtil.selectedPlace
    }

    fun setSelectedSlotData(slotReservationResponse: SlotReservationResponse) {
        placeDataUtil.selectedSlotData = slotReservationResponse
    }

    val selectedSlotData: SlotReservationResponse? get() {
        return placeDataUtil.selectedSlotData
    }

    /**
     * Empties the given list while grouping. Each group starts from the first remaining slot and
     * takes later slots whose parsed date has the same weekday and lies less than 24 hours from
     * it. For example, a Monday 10:00 start takes Monday 18:00 (8 h) but not the next Monday 10:00
     * (168 h). Groups keep the order of their first slots.
     */
    fun groupSlotsByDay(slots: MutableList<Slot>): ArrayList<ArrayList<Slot>> {

        val temparray = ArrayList<ArrayList<Slot>>()

        // try to write next day

        while (slots.size > 0) {

            val day = ArrayList<Slot>()
            var nextDate = slots[0]

            val refDate = Util.parse_time(nextDate.date)

            //add the first element
            day.add(nextDate)
            slots.removeAt(0)

            var i = 0
            while (i < slots.size) {
                nextDate = slots[i]

                val tmpDate = Util.parse_time(nextDate.date)

                var diff = tmpDate.time - refDate.time


                if (tmpDate.day == refDate.day && diff < (24 * 60 * 60 * 1000)) {
                    day.add(nextDate)
                    slots.removeAt(i)
                    // Stepping back after removeAt keeps the index on the element that moved into
                    // this position.
                    i--
                }
                i++
            }
            Collections.sort(day, SlotTimeComparator())
            println("day : $day")
            temparray.add(day)
        }

        return temparray

    }

    /**
     * Orders slots by the parsed date string, earlier first; the startsAt-based grouping below is
     * also sorted with it.
     */
    private class SlotTimeComparator : Comparator<Slot> {
        override fun compare(s1: Slot, s2: Slot): Int {
            val tmpDate1 = Util.parse_time(s1.date)
            val tmpDate2 = Util.parse_time(s2.date)

            return if (tmpDate1.time > tmpDate2.time) 1 else -1
        }
    }

    /**
     * Groups by startsAt with the same weekday and under-24-hour rule and consumes the input list.
     * It then marks every slot of a group unavailable when the group's first slot starts after now
     * plus InternalConfig.onlineSlotDays days.
     */
    fun groupSlotsByDay(slots: MutableList<Slot>, slotsAmount: Int): ArrayList<ArrayList<Slot>> {
        val groups = ArrayList<ArrayList<Slot>>()
        // try to write next day
        while (slots.size > 0) {

            val group = ArrayList<Slot>()
            var nextDate = slots[0]
            val refDate = nextDate.startsAt

            //add the first element
            group.add(nextDate)
            slots.removeAt(0)

            var i = 0
            while (i < slots.size) {
                nextDate = slots[i]
                val tmpDate = nextDate.startsAt

                val diff = tmpDate.time - refDate.time


                if (tmpDate.day == refDate.day && diff < 24 * 60 * 60 * 1000) {
                    group.add(nextDate)
                    slots.removeAt(i)
                    i--
                }
                i++
            }
            Collections.sort(group, SlotTimeComparator())

            groups.add(group)
        }


        // The limit keeps the current time of day. For example, with 7 days on Monday 12:00 a
        // group starting the next Monday at 14:00 is marked unavailable.
        val maxBookingAvailabilityDate = Calendar.getInstance().apply {
            add(Calendar.DATE, InternalConfig.onlineSlotDays)
        }

        // days beyond the bookable range are marked unavailable
        var i = 0

        while (i < groups.size) {

            val list = groups.get(i)
            if (list.size > 0 && list.get(0).startsAt.after(maxBookingAvailabilityDate.time)) {
                for (k in list.indices) {
                    list.get(k).isAvailable = false
                }
            }

            i++
        }

        return groups

    }

    /**
     * Returns the booked share orderCount / orderQuota, for example 3 of 10 gives 0.3. A zero
     * quota counts as fully booked (1.0), and a zero count gives 0.0.
     */
    fun getSlotAvailabilityRatio(slot: Slot): Double {

        return if (slot.orderQuota == 0) {
            1.0
        } else {
            if (slot.orderCount == 0) {
                0.0
            } else {
                slot.orderCount.toDouble() / slot.orderQuota
            }
        }
    }

    /**
     * Returns the list unchanged when no last location is known or location access throws
     * SecurityException.
     */
    fun sortPlacesByDistance(placeList: List<Place>): List<Place> {
        val locationUtil = LocationUtil(context)

        try {
            val currentLocation = locationUtil.lastKnownLocation
            System.out.print("Current pl loc: " + currentLocation)

            return currentLocation?.let { PlaceSorter.sortPlaces(context, placeList, it) } ?: placeList
        } catch (e: SecurityException) {
            Log.e("checkForCountryTrigger", e.localizedMessage, e)
        }

        return placeList
    }

    /**
     * Builds the string name from the category with hyphens turned into underscores, for example
     * a-b gives rating_a_b; the result is 0 when no such string exists.
     */
    fun getLocalizedResource(context: Context, category: String): Int {
        return context.resources.getIdentifier("rating_" + category.replace("-", "_"), "string", context.packageName)
    }

    fun getRatingDesc(level: Int, category: String, context: Context): CharSequence {

        // category specific text first, generic level text as fallback
        var tempText = context.resources.getIdentifier("rating_" + category.replace("-", "_") + "_" + level, "string", context.packageName)

        if (tempText == 0)
            tempText = context.resources.getIdentifier("rating_text_$level", "string", context.packageName)

        // When neither name exists, the id stays 0 and getText throws Resources.NotFoundException.
        return context.getText(tempText)

    }

    fun getDisplayablePhoneNumber(place: Place): String {

        // A first number of ten or more characters loses its first character and gets
        // InternalConfig.phoneCode in front, so 0401234567 becomes the code plus 401234567.
        // Shorter numbers are returned as stored, and no number gives an empty string.
        return if (place.phones?.firstOrNull()?.number != null && place.phones?.firstOrNull()!!.number.length >= 10) {
            InternalConfig.phoneCode + place.phones?.firstOrNull()?.number!!.substring(1)

        } else place.phones?.firstOrNull()?.number ?: ""
    }

    private fun getPlacesWithTransitionData(
            placesObservable: Observable<List<Place>>
    ): Flowable<List<Place>> {
        // Pairs each place list with a transitioned-stores result. An absent result leaves the
        // places untouched and clears the flag, so the next getPlaces call tries again. A present
        // result sets the flag and marks each place that has a matching guid with transitioned
        // true, and copies its config.
        return placesObservable.zipWith(
                getTransitionedStores(),
                io.reactivex.functions.BiFunction { places: List<Place>, transitionedStoresResponse: Optional<List<TransitionedStore>> ->
                    if (!transitionedStoresResponse.isPresent) {
                        placeDataUtil.transitionDataInitialized = false
                        places
                    } else {
                        placeDataUtil.transitionDataInitialized = true

                        // Modifies and returns the same Place objects, so lists that hold them see
                        // the new transition fields too.
                        places.map { place ->
                            val transitionedStore = transitionedStoresResponse
                                    .get()
                                    .firstOrNull { store -> store.guid == place.uuid && store.transitioned }

                            place.transitioned = transitionedStore != null
                            place.transitionConfig = transitionedStore?.config

                            place
                        }
                    }
                })
                .doOnNext { placeDataUtil.setPlacesBlocking(it) }
                .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
    }

    private fun getTransitionedStores(): Observable<Optional<List<TransitionedStore>>> {
        // Non-200 responses and stream errors both map to Optional.of(null); only a 200 response
        // passes its store list on to the zip.
        return foodieApiUtil.transitionedStores
                .map<Optional<List<TransitionedStore>>> { response ->
                    if (response.status != 200) {
                        Optional.of(null)
                    } else {
                        Optional.of(response.message.stores)
                    }
                }
                .onErrorReturn { Optional.of(null) }
    }
}
