package foodie.search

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
import foodie.stores.StoreListViewSectionAdapter
import foodie.stores.StoresTabFragmentInterface
import foodie.util.LocationUtil
import foodie.util.PlaceUtil
import foodie.util.SharedPrefsUtil

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SearchTabStoreFragment : Fragment(), SearchTabStoreInterface.View,
        StoresTabFragmentInterface.View
{
    // Lazy, so the first access must happen while the fragment is attached, or context!! throws.
    val placeUtil: PlaceUtil by lazy { PlaceUtil(context!!) }
    val sharedPrefsUtil: SharedPrefsUtil by lazy { SharedPrefsUtil(activity!!) }
    private lateinit var viewModel: SearchTabStoreInterface.ViewModel
    var loc: Location? = null
    lateinit var searchKey: String
    private var placesDisposable: Disposable? = null

    init
    {
        // Runs during construction, so loc stays null unless context is non-null here; it is
        // passed to the section adapter as is.
        loc = context?.let { LocationUtil(it).lastKnownLocation }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // With no arguments, searchKey stays unset and filterPlaces would throw. A missing
        // "phrase" key gives an empty key instead.
        arguments?.let { bundle ->
            searchKey = bundle.getString("phrase", "")!!
        }

        viewModel = SearchTabStoreViewModel()
        viewModel.attachView(this)

        return inflater.inflate(R.layout.stores_list_tab, container, false)
    }

    /**
     * Execute the following after the view is created
     * 1) connect and initialize the Recycle view
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = this.view?.findViewById(R.id.recyclerView) as RecyclerView

        initRecyclerView(recyclerView)

        // The loader stays visible until setRecyclerViewAdapter hides it.
        showLoader(true)

        // Places load on the io scheduler; results come back on the main thread because
        // setRecyclerViewAdapter touches views.
        placesDisposable = placeUtil
                .getPlaces()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Null favourites means only the single filtered section is built.
                    setRecyclerViewAdapter(null, filterPlaces(it))
                }, {
                    showLoader(false)
                    showError()
                })
    }

    override fun onDestroyView()
    {
        placesDisposable?.dispose()
        placesDisposable = null
        super.onDestroyView()
    }

    /**
     * Displays an error
     */
    override fun showError() {
        Toast.makeText(activity, activity!!.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show()
    }

    /**
     * Display the view message that no items are caught under the search
     *
     * @param show true if the error message should be shown
     */
    override fun showNoResults(show: Boolean) {
        // Throws if called before the view exists or after it is destroyed.
        view?.findViewById<TextView>(R.id.emptyItems)!!.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Actions to perform after the user selects a store
     */
    override fun onStoreSelected() {

        Toast.makeText(activity, activity!!.getText(R.string.store_selected), Toast.LENGTH_LONG).show()
        showLoader(false)

        // Only a SearchResultsActivity host is notified; other hosts see just the toast.
        if(activity is SearchResultsActivity){
            (activity as SearchResultsActivity).onStoreSelected()
        }
    }

    /**
     * Restarts the application and returns the user to the Home Page
     */
    override fun restartApp() {
        // Both flags are set before HomeActivity starts.
        sharedPrefsUtil.setThemeUpdated(true)
        sharedPrefsUtil.setHomeThemeUpdated(true)

        val intent = Intent(activity, HomeActivity::class.java).apply {
            // CLEAR_TOP removes activities above an existing HomeActivity in the task.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        }

        startActivity(intent)
    }

    /**
     * Initializes the recyclerview
     *
     * @return RecyclerView
     */
    fun initRecyclerView(recyclerView:RecyclerView): RecyclerView {
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false

        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = RecyclerView.VERTICAL

        recyclerView.layoutManager = layoutManager

        return recyclerView
    }

    /**
     * Connect the given Favourite list, List of places to the
     * recyclerview
     *
     * @param   favList List<Place>, List of the user Favourite places
     * @param   list List of places
     */
    private fun setRecyclerViewAdapter(favList: List<Place>?, list: List<Place>)
    {
        view?.findViewById<RecyclerView>(R.id.recyclerView)!!.invalidate()

        val sectionApadapter = SectionedRecyclerViewAdapter()
        sectionApadapter.addSection(StoreListViewSectionAdapter(activity!!,
                "",  list,
                false,
                this,
                loc))

        view?.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = sectionApadapter

        showLoader(false)
        // An empty result shows the emptyItems message; otherwise it is hidden.
        showNoResults(list.isEmpty())
    }

    /**
     * Keeps the places whose name or postcode matches the search key
     *
     * @param   placeList List of places
     * @return      List<Place> returns filtered list of places
     */
    private fun filterPlaces(placeList: List<Place>): List<Place>
    {
        // An empty key is contained in every string and has length 0, so every place is kept.
        val phraseSize = searchKey.length

        // The name match ignores case; the postcode match does not. For key "pi", "Pizza Hut"
        // matches. For key "sw1", postcode "SW1A" does not.
        val filteredNestList = (placeList.filter {

            (phraseSize <= it.name.length || phraseSize <= it.postcode.length)
                    && (it.name.toLowerCase().contains(searchKey.toLowerCase())
                    || it.postcode.contains(searchKey))
        })

        // Copies the matches into a new ArrayList before returning.
        val filteredList = ArrayList<Place>()

        for(store in filteredNestList){
            filteredList.add(store)
        }

        return filteredList
    }

    /**
     * Display or hides the the loading screen,
     *
     * @param show  true if loading screen should be shown
     */
    override fun showLoader(show: Boolean)
    {
        if(show)
            view?.findViewById<RelativeLayout>(R.id.progressloader)!!.visibility = View.VISIBLE
        else
            view?.findViewById<RelativeLayout>(R.id.progressloader)!!.visibility = View.GONE
    }

    /**
     * Closes the keyboard associated with the SearchView
     */
    override fun closeKeyboard()
    {
        Util.closeSoftKeyboard(activity)
    }

}
