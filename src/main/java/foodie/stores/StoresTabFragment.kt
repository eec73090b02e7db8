/*
 * Shows one tab of stores as a sectioned list. refreshView reads the stored places off the main
 * thread, renderPlacesList filters them and the favourites by the current search key, and
 * setRecyclerViewAdapter builds a new sectioned adapter on each pass. The search key lives on the
 * fragment, so a refresh requested before the view exists is replayed in onViewCreated. Every load
 * is held in one CompositeDisposable that is cleared when the view is destroyed, so a late result
 * never renders into a dead view. The list-building methods are open so that a subclass such as
 * the delivery tab can change how sections are built.
 */
package foodie.stores

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.arlib.floatingsearchview.util.Util
import com.lordalio.Foodie.R

import foodie.apiresponses.store.Place
import foodie.home.HomeActivity
import foodie.util.PlaceUtil
import foodie.util.SharedPrefsUtil

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Tab of StoresListActivity listing every store: the user's favourites and the selected store in
 * their own sections above the full list. A search key of three or more characters filters all
 * sections by name or postcode.
 */
open class StoresTabFragment(location: Location? = null) : Fragment(), StoresTabFragmentInterface.View {

    // Lazy, so the first access must happen while the fragment is attached.
    val placeUtil: PlaceUtil by lazy { PlaceUtil(context!!) }
    val sharedPrefsUtil: SharedPrefsUtil by lazy { SharedPrefsUtil(activity!!) }
    /**
     * Distance origin handed to every section adapter; null when the fragment was created without
     * a location.
     */
    var loc: Location? = location
    var searchKey: String? = null
    private val subscription = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.stores_list_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView(view.findViewById(R.id.recyclerView))
        // Replays the key stored earlier by refreshView or by the pager's getItem, because calls
        // made before the view existed only stored it.
        refreshView(searchKey)
    }

    override fun onDestroyView() {
        // The container is cleared rather than disposed, so it can still take new loads when the
        // view is created again, for example after a trip through the back stack.
        subscription.clear()
        super.onDestroyView()
    }

    /**
     * Keeps the key and, once the view exists and a store is selected (rows are tinted in its
     * colours), lists the stored places again for it. Until then the host's onDataInitiialized
     * calls this again.
     */
    fun refreshView(searchKey: String?) {
        this.searchKey = searchKey
        // Returning here still leaves the key stored by the line above, ready for onViewCreated to
        // pass back in.
        if (view == null || placeUtil.selectedPlace == null) return
        showLoader(true)
        // Earlier loads stay subscribed, and each result replaces the adapter when it arrives, so
        // the list shows whichever load finished last.
        subscription.add(placeUtil.getPlaces()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { places -> renderPlacesList(places) })
    }

    /**
     * Lists the places again, with the favourites read anew (e.g. after a store page changed them).
     */
    fun setFavList(searchKey: String) {
        refreshView(searchKey)
    }

    open fun renderPlacesList(list: List<Place>) {
        // Favourites go through the same key filter. The value is null when none are stored, and
        // setRecyclerViewAdapter then shows no favourites section.
        val favourites = placeUtil.getFavouritePlaces()?.let { filterPlaces(it) }
        setRecyclerViewAdapter(favourites, filterPlaces(list), true)
    }

    /**
     * Places whose name (any case) or postcode contains the search key; all places while the key
     * is shorter than three characters.
     */
    fun filterPlaces(list: List<Place>): List<Place> {
        val key = searchKey
        // Example: the key "ap" has only two characters, so every place is returned. The key "APP"
        // keeps a place named "Happy Mart" through the lowercase name match, while postcodes are
        // compared with case intact.
        if (key == null || key.length < 3) return list
        return list.filter {
            it.name.lowercase().contains(key.lowercase()) || it.postcode.contains(key)
        }
    }

    open fun setRecyclerViewAdapter(favList: List<Place>?, list: List<Place>, showSelectedStore: Boolean = true) {
        // These !! calls rely on onDestroyView having cleared pending loads, so a result only
        // arrives while the view exists.
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.invalidate()
        val sectionAdapter = SectionedRecyclerViewAdapter()
        val host = activity!!

        if (showSelectedStore) {
            val selectedPlace = placeUtil.selectedPlace
            // The selected store is taken from the already filtered list. If there is no
            // selection, or the search excludes that store, the Selected section is left out.
            val selected = list.filter { selectedPlace != null && it.uuid == selectedPlace.uuid }
            if (selected.isNotEmpty()) {
                sectionAdapter.addSection(StoreListViewSectionAdapter(host, getString(R.string.selected), selected, false, this, loc))
            }
        }
        // Sections appear on screen in the order they are added: Selected, then Favorites, then
        // all places.
        if (!favList.isNullOrEmpty()) {
            sectionAdapter.addSection(StoreListViewSectionAdapter(host, getString(R.string.favorites), favList, false, this, loc))
        }
        // The untitled full list is always added, even when empty, and it repeats the selected and
        // favourite stores.
        sectionAdapter.addSection(StoreListViewSectionAdapter(host, "", list, true, this, loc))
        recyclerView.adapter = sectionAdapter

        showLoader(false)
        // The empty message follows only the full list, so the message can show while the
        // Favorites section is empty.
        showNoResults(list.isEmpty())
    }

    private fun initRecyclerView(recyclerView: RecyclerView) {
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
    }

    override fun showLoader(show: Boolean) {
        view?.findViewById<RelativeLayout>(R.id.progressloader)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showNoResults(show: Boolean) {
        view?.findViewById<TextView>(R.id.emptyItems)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun closeKeyboard() {
        Util.closeSoftKeyboard(activity)
    }

    override fun onStoreSelected() {
        Toast.makeText(activity, R.string.store_selected, Toast.LENGTH_LONG).show()
        // Hides the loader, then lets the host react only when it is a StoresListActivity; any
        // other host gets only the toast.
        showLoader(false)
        (activity as? StoresListActivity)?.onStoreSelected()
    }

    override fun showError() {
        Toast.makeText(activity, R.string.error_perform_action, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns to Home with the theme flags set, so it takes the new store's colours.
     */
    override fun restartApp() {
        // apply updates the in-memory preferences at once, so Home reads both flags even before
        // they reach disk.
        sharedPrefsUtil.setThemeUpdated(true)
        sharedPrefsUtil.setHomeThemeUpdated(true)
        val intent = Intent(activity, HomeActivity::class.java).apply {
            // CLEAR_TOP finishes the activities stacked above an existing Home, including this
            // screen's host, so Back from Home does not return here.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        }
        startActivity(intent)
    }
}
