/*
 * Keeps navigation-drawer state and category data in shared preferences, and fills in the drawer's
 * store header and menu list. Category names, image ids and image URLs are stored as one string
 * joined with "::" and split again on read. Category objects are stored as Gson JSON joined with
 * ":_:", and the current category path is stored comma-joined. Each property getter reads through
 * SharedPrefsUtil on every access, so values outlive the object and are parsed again on each read.
 * Top-level categories are fetched with RxJava on the IO scheduler and delivered on the main
 * thread.
 */
package foodie.util

import android.content.Context
import android.content.res.TypedArray
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.lordalio.Foodie.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import foodie.apiresponses.category.CategoryData
import foodie.apiresponses.category.CategoryResponse
import foodie.apiresponses.category.Children
import foodie.apiresponses.store.PlaceTheme
import foodie.master.BaseFrameActivity
import foodie.navigation.NavigationInterface

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlin.comparisons.compareBy
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast

import org.jetbrains.anko.find

/**
 * The context is used for resources, for building each helper, and, in loadTopLevelCategories, it
 * is cast to BaseFrameActivity, so that overload needs an activity of that type.
 */
class MenuUtil(private val activity: Context){

    /**
     * This is lateinit, so reading it before it has been assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: NavigationInterface.ViewModel
    /**
     * Each helper is built from the same context the first time it is used, not when MenuUtil is
     * constructed.
     */
    val sharedPrefsUtil by lazy{SharedPrefsUtil(activity)}
    val foodieApiUtil by lazy{FoodieApiUtil(activity)}
    val userUtil by lazy{UserUtil(activity)}
    val placeUtil by lazy{PlaceUtil(activity)}
    val actionUtil by lazy{ActionUtil(activity)}
    var gson: Gson = Gson()

    var currentSelectedDrawer : Int
        get() = sharedPrefsUtil.getDrawerSelectedIndex()
        set(itemIndex) {
            sharedPrefsUtil.setDrawerSelectedIndex(itemIndex)
        }

    var currentDrawerCategoryLevel : Int
        get() = sharedPrefsUtil.getDrawerCategoryLevel()
        set(categoryLevel) {
            sharedPrefsUtil.setDrawerCategoryLevel(categoryLevel)
        }

    /**
     * Reading calls explode, so a missing or empty stored value gives ["base"], never an empty
     * list.
     */
    var currentDrawerCategory : ArrayList<String>
        get() = explode(sharedPrefsUtil.getDrawerCategory()?: "")
        set(category) {
            // For example, ["base","drinks"] is stored as "base,drinks," and read back as
            // ["base","drinks"], so items must not contain commas.
            sharedPrefsUtil.setDrawerCategory(implode(category))
        }

    var transitionedFromMainMenu: Boolean
        get() = sharedPrefsUtil.getTransitionedFromMainMenu()
        set(transition) {
            sharedPrefsUtil.setTransitionedFromMainMenu(transition)
        }

    /**
     * This overload stores drawable resource ids, which getCategoryImages later resolves.
     */
    fun setCategoryObjects(categoryNames: Array<String>, productCategoriesImageIds: IntArray, topList: ArrayList<Children>, isSub: Boolean) {
        setCategoryNamesList(categoryNames, isSub)
        setCategoryImageIds(productCategoriesImageIds, isSub)
        sharedPrefsUtil.setTopList(topList, isSub)
    }

    /**
     * This overload stores image URLs under one key whatever isSub is; only the names and the top
     * list follow isSub.
     */
    fun setCategoryObjects(categoryNames: Array<String>, productCategoriesImageUrls: ArrayList<String>, topList: ArrayList<Children>, isSub: Boolean) {
        setCategoryNamesList(categoryNames, isSub)
        setCategoryImageUrls(productCategoriesImageUrls)
        sharedPrefsUtil.setTopList(topList, isSub)
    }

    /**
     * The result is positional: index 0 holds the names (which may be null), 1 holds the Drawable
     * array and 2 holds the top list, so callers cast by index.
     */
    fun getCategoryObjects(isSub: Boolean): ArrayList<Any?> {
        val returner = ArrayList<Any?>()
        returner.add(0, getCategoryNames(isSub))
        returner.add(1, getCategoryImages(isSub))
        returner.add(2, getTopList(isSub))
        return returner
    }

    fun getCategoryNames(isSub: Boolean): Array<String>?{
        return getCategoryNamesList(isSub)
    }

    /**
     * For example, ["Meat","Fish"] becomes "Meat::Fish::", so names must not contain "::".
     */
    private fun setCategoryNamesList(categoryNames: Array<String>, isSub: Boolean) {
        val builder = StringBuilder()
        for(category in categoryNames){
            builder.append(category).append("::")
        }
        if(isSub){
            sharedPrefsUtil.setSubCategoryNames(builder.toString())
        }else{
            sharedPrefsUtil.setCategoryNames(builder.toString())
        }
    }

    private fun getCategoryNamesList(isSub: Boolean): Array<String>?{
        val categories =  if(isSub){
            sharedPrefsUtil.getSubCategoryNames()
        }else{
            sharedPrefsUtil.getCategoryNames()
        }
        // Splitting "Meat::Fish::" gives ["Meat","Fish",""], and dropLastWhile removes the
        // trailing empty entry; null is returned when nothing is stored.
        return categories?.split("::".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
    }

    private fun implode(arrayList: ArrayList<String>) : String {
        val builder = StringBuilder()
        for(item in arrayList){
            builder.append(item).append(",")
        }
        return builder.toString()
    }

    private fun explode(s: String) : ArrayList<String> {
        // Splitting "" gives [""], which dropLastWhile empties, and so the "base" default below is
        // added.
        val explodedList = ArrayList(s.split(",".toRegex()).dropLastWhile{it.isEmpty()})
        if(explodedList.size < 1){
            explodedList.add("base")
        }
        return explodedList
    }

    fun getCategories(_parent: String): Array<Children>{
        // Surrounding double quotes are removed so that "\"meat\"" and "meat" map to the same
        // preference key.
        val parent = _parent.removeSurrounding("\"", "\"")
        val stackTrace = Thread.currentThread().stackTrace
        var trace = ""
        for(e in stackTrace){
            trace += "${e.methodName} "
        }
        val categories = sharedPrefsUtil.getCategories(parent)
        // Each entry is one Gson-serialised Children; a ":_:" inside a serialised value would
        // split that object apart.
        val categoryObjects = categories?.split(":_:".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
        // If nothing is stored for this parent, categoryObjects is null and the !! throws.
        return Array(categoryObjects!!.size) { i -> gson.fromJson(categoryObjects[i], Children::class.java)}
    }

    fun setCategories(_parent: String, categoryNames: Array<Children?>) {
        val parent = _parent.removeSurrounding("\"", "\"")
        val builder = StringBuilder()
        for(category in categoryNames){
            // A null entry is written as the JSON literal null and is read back as a null element.
            builder.append(gson.toJson(category)).append(":_:")
        }
        sharedPrefsUtil.setCategories(parent, builder.toString())
    }

    fun getCategoryImages(isSub: Boolean): Array<Drawable?> {
        val categoryImageIds = getCategoryImageIds(isSub)
        if(categoryImageIds !=null) {
            val categoryImages = arrayOfNulls<Drawable>(categoryImageIds.size)
            for (i in categoryImageIds.indices) {
                categoryImages[i] = activity.resources.getDrawable(categoryImageIds[i])
            }
            return categoryImages
        }else{
            // With no stored ids the caller gets a one-element array holding null, not an empty
            // array.
            return arrayOfNulls(1)
        }
    }

    private fun setCategoryImageIds(productCategoriesImages: IntArray, isSub: Boolean) {
        val builder = StringBuilder()
        for(categoryId in productCategoriesImages){
            builder.append(categoryId).append("::")
        }
        if(isSub){
            sharedPrefsUtil.setSubCategoryImages(builder.toString())
        }else{
            sharedPrefsUtil.setCategoryImages(builder.toString())
        }
    }

    private fun getCategoryImageIds(isSub: Boolean): IntArray? {
        val categories =  if(isSub){
            sharedPrefsUtil.getSubCategoryImages()
        }else{
            sharedPrefsUtil.getCategoryImages()
        }
        if (categories != null) {
            val categoryImageIdStrings = categories.split("::".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Every part must be an integer string; any other part makes toInt throw
            // NumberFormatException.
            return IntArray(categoryImageIdStrings.size) { i -> categoryImageIdStrings[i].toInt()}
        }else{
            return null
        }
    }

    fun getCategoryImageUrls() : List<String>? {
        val categories = sharedPrefsUtil.getCategoryCmsImageUrls()
        if (categories != null) {
            // Nothing is dropped after the split, so "a::b::" gives ["a","b",""].
            return categories.split("::").map { it.trim() } // Trim surrounding whitespace from each URL
        }else{
            return null
        }
    }

    fun setCategoryImageUrls(productCategoriesImages: ArrayList<String> ) {
        val builder = StringBuilder()
        for(imageUrl in productCategoriesImages){
            builder.append(imageUrl).append("::")
        }
        sharedPrefsUtil.setCategoryCmsImageUrls(builder.toString())
    }

    fun setCategoryImagesFromCms(iconsMap: HashMap<String, String>) {
        val iconMap = gson.toJson(iconsMap)
        sharedPrefsUtil.setCategoryImagesFromCms(iconMap)
    }

    val categoryImagesFromCms: HashMap<String, String> get() {
        val iconMap = sharedPrefsUtil.categoryImagesFromCms
        // A stored value of length 0 or 1 gives an empty map; "{}" has length 2 and parses to an
        // empty map.
        if(iconMap != null && iconMap.length > 1){
            return gson.fromJson(iconMap, object : TypeToken<HashMap<String, String>>() {}.type)
        }else{
            return HashMap<String, String>()
        }
    }

    /**
     * A place must be selected before this is called: the chain-name check and initStoreButtons
     * dereference selectedPlace with !!, even though initStoreDetails checks it for null.
     */
    fun loadCurrentStoreDetailsInDrawer(storeDetailsLayout: View, placeTheme: PlaceTheme) {
        // When useMainColorOnly is false the secondary colour is used, otherwise the main colour.
        val mainColor = if(!placeTheme.useMainColorOnly){placeTheme.secondaryColor}else{placeTheme.mainColor}
        initStoreDetails(storeDetailsLayout, mainColor)
        initStoreButtons(storeDetailsLayout, mainColor)
        // The availability texts and icons are turned white only when the chain name lacks this
        // marker string.
        if(!placeUtil.selectedPlace!!.chain.name.contains("Prisma")){
            initNonPrismaPlace(storeDetailsLayout, mainColor)
        }
    }

    private fun initNonPrismaPlace(storeDetailsLayout: View, clr: Int) {
        storeDetailsLayout.find<TextView>(R.id.click_and_collect_availability_text).setTextColor(activity.resources.getColor(R.color.white))
        storeDetailsLayout.find<TextView>(R.id.delivery_availability_text).setTextColor(activity.resources.getColor(R.color.white))
        val iconView = storeDetailsLayout.find<ImageView>(R.id.click_and_collect_availability_icon)
        var icon = iconView.drawable
        // SRC_IN keeps the icon's alpha shape and replaces its colour with white.
        icon.setColorFilter(PorterDuffColorFilter(activity.resources.getColor(R.color.white), PorterDuff.Mode.SRC_IN))
        iconView.setImageDrawable(icon)
        // The same tinted Drawable instance goes into both icon views, so any later change to it
        // shows in both.
        storeDetailsLayout.find<ImageView>(R.id.delivery_availability_icon).setImageDrawable(icon)
    }

    private fun initStoreButtons(storeDetailsLayout: View, clr: Int) {
        val showAllStoresButton = storeDetailsLayout.find<TextView>(R.id.show_all_stores_button)
        showAllStoresButton.setTextColor(activity.resources.getColor(R.color.white))
        showAllStoresButton.setBackgroundColor(clr)
        // The listeners read placeUtil.selectedPlace when clicked, not when they are set up, so
        // they act on whatever place is selected at that moment.
        showAllStoresButton.setOnClickListener { actionUtil.loadStoresList() }
        val storeDetailsButton = storeDetailsLayout.find<Button>(R.id.store_details_button)
        storeDetailsButton.setOnClickListener { actionUtil.loadStore(placeUtil.selectedPlace!!.uuid) }
        if(!placeUtil.selectedPlace!!.chain.name.contains("Prisma")) {
            storeDetailsButton.setTextColor(activity.resources.getColor(R.color.white))
            // For places outside the marked chain, the button background comes from the place's
            // text colour, not from clr.
            storeDetailsButton.setBackgroundColor(placeUtil.getTextColor(placeUtil.selectedPlace!!))
        }
    }

    private fun initStoreDetails(storeDetailsLayout: View, clr: Int) {
        // Both the root and the wrapper get the colour, so the whole header area shows it.
        storeDetailsLayout.find<LinearLayout>(R.id.drawer_store_root).setBackgroundColor(clr)
        storeDetailsLayout.find<RelativeLayout>(R.id.drawer_store_wrapper).setBackgroundColor(clr)

        val titleView = storeDetailsLayout.find<TextView>(R.id.selected_store_title)
        titleView.setTextColor(activity.resources.getColor(R.color.white))
        val addressView = storeDetailsLayout.find<TextView>(R.id.selected_store_address)
        addressView.setTextColor(activity.resources.getColor(R.color.white))
        val timeView = storeDetailsLayout.find<TextView>(R.id.selected_store_time)
        timeView.setTextColor(activity.resources.getColor(R.color.white))

        if (placeUtil.selectedPlace != null) {
            titleView.text = placeUtil.selectedPlace!!.name
            addressView.text = placeUtil.getPlaceAdress(placeUtil.selectedPlace!!)
            try {
                timeView.text = placeUtil.getDisplayableOpeningStringForToday(placeUtil.selectedPlace!!)
            } catch (e: Exception) {
                // Opening hours stay unset on failure
            }

        }
    }

    private fun getTopList(isSub: Boolean): List<Children> {
        return sharedPrefsUtil.getTopList(isSub)
    }

    fun resetMenu() {
        // This writes straight to preferences: the category level goes back to 0 and the selected
        // drawer index is stored as -1.
        currentDrawerCategoryLevel = 0
        currentSelectedDrawer = -1
    }

    fun loadTopLevelCategories() {
        val categoriesObservable: Observable<CategoryResponse> = foodieApiUtil.getCategories(null)

        // The request runs on the IO scheduler, results arrive on the main thread, and failures
        // are retried through RetryWithDelayObservable before the error handler runs; the returned
        // Disposable is not kept.
        categoriesObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({ (_, data) ->
                    (activity as BaseFrameActivity).populateCategory(data, 1)
                }, { _ ->
                    // Categories stay as they were when the request fails
                })
    }

    /**
     * This matches the overload above but hands the CategoryData to the caller instead of the
     * activity.
     */
    fun loadTopLevelCategories(respond: (CategoryData) -> Unit) {
        val categoriesObservable: Observable<CategoryResponse> = foodieApiUtil.getCategories(null)

        categoriesObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({ (_, data) ->
                    respond(data)
                }, { _ ->
                    // The callback is not invoked when the request fails
                })
    }

    /**
     * A new OrdersDataUtil is built on every read, and the list is rebuilt each time.
     */
    val menuItems: List<String> get() {
        val res = activity.resources
        val ordersDataUtil = OrdersDataUtil(activity)
        if(userUtil.isUserLoggedIn() && ordersDataUtil.orderListResponse !=  null && ordersDataUtil.orderListResponse?.message?.orders != null && ordersDataUtil.orderListResponse?.message?.orders?.isNotEmpty()!!) {
            // Orders are sorted by deliveryStartTime with nulls last, so an order without a time
            // is picked only if every order lacks one.
            val earliestOrder = ordersDataUtil.orderListResponse!!.message.orders.sortedWith(compareBy(nullsLast(naturalOrder())) { it.deliveryStartTime }).first()
            var drawerTitlesSection1 = res.getStringArray(R.array.drawer_titles_section_1).toMutableList()
            // Index 1 of section 1 is replaced with the delivery label, a space and the earliest
            // order's date, so that array needs at least two entries.
            drawerTitlesSection1[1] = res.getString(R.string.order_delivery) + " " + DateUtils.getDisplayableDate(earliestOrder, activity)
            return drawerTitlesSection1
        }
        val origin = res.getStringArray(R.array.drawer_titles_section_1)
        val drawerTitlesSection1 = ArrayList<String>()
        // Without an order, each entry equal to the delivery label is removed; for example [A,
        // delivery, C] becomes [A, C].
        origin.filterTo(drawerTitlesSection1) { !it.contentEquals(res.getString(R.string.order_delivery)) }
        return drawerTitlesSection1
    }

    val drawerIconSection1: TypedArray get() {
        val res = activity.resources
        // This reads menuItems again, so the order lookup runs a second time, and the icon set is
        // chosen by whether any title starts with the delivery label.
        val hasDelivery = menuItems.firstOrNull { it.startsWith(res.getString(R.string.order_delivery)) }

        var drawerIconsSection1 : TypedArray
        if(hasDelivery !=  null) {
            drawerIconsSection1 = res.obtainTypedArray(R.array.drawer_icons_section_1_with_delivery_banner)
        } else {
            drawerIconsSection1 = res.obtainTypedArray(R.array.drawer_icons_section_1)
        }
        // This is a TypedArray from obtainTypedArray, so by Android convention the caller should
        // recycle it.
        return drawerIconsSection1
    }

    /**
     * For example, with firstVisiblePosition 10 and childCount 5 the visible range is 10..14:
     * position 12 returns child 2, and position 20 asks the adapter for a new view with no
     * convertView that is not attached to the list.
     */
    fun getViewByPosition(position: Int, listView: ListView): View  {
        val firstListItemPosition = listView.firstVisiblePosition
        val lastListItemPosition = firstListItemPosition + listView.childCount - 1
        return if (position < firstListItemPosition || position > lastListItemPosition ) {
            listView.adapter.getView(position, null, listView)
        } else {
            val childIndex = (position - firstListItemPosition)
            listView.getChildAt(childIndex)
        }
    }
}
