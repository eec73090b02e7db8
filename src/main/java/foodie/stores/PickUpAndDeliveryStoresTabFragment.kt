/*
 * Shows the stores tab with places that offer delivery or pickup. Once the base fragment has set
 * up the view, it refreshes with the current search key. renderPlacesList keeps only delivery or
 * pickup places and filters them when the key is long enough. setRecyclerViewAdapter then builds a
 * sectioned adapter with a transition section followed by one store list section, and hides the
 * loader.
 */
package foodie.stores

import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import foodie.apiresponses.store.Place
import foodie.extensions.addStoreTransitionSection

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import com.lordalio.Foodie.R

class PickUpAndDeliveryStoresTabFragment(location: Location? = null) : StoresTabFragment(location) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, using whatever search key the base fragment currently
        // holds.
        refreshView(searchKey)
    }

    override fun setRecyclerViewAdapter(favList: List<Place>?, list: List<Place>, showSelectedStore : Boolean) {
        view!!.findViewById<RecyclerView>(R.id.recyclerView).run { invalidate() }
        val footerSectionAdapter = SectionedRecyclerViewAdapter()
        // This section is added before the list section, so it appears above the stores.
        activity?.let { it.addStoreTransitionSection(footerSectionAdapter) }

        activity!!.let { activity ->
            footerSectionAdapter.addSection (
                StoreListViewSectionAdapter(
                    activity,
                    "",
                    list,
                    true,
                    this,
                    loc
                )
            )
        }
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = footerSectionAdapter

        // The loader is hidden only after the new adapter has been attached.
        view!!.findViewById<RelativeLayout>(R.id.progressloader).visibility = View.GONE
    }

    override fun renderPlacesList(list: List<Place>) {
        val placesList = placeUtil.getDeliveryOrPickupPlaces(list)
        when {
            // A null key or one shorter than three characters shows the full list unfiltered. For
            // example, "pi" shows every place, while "piz" goes through filterPlaces.
            searchKey!=null && searchKey!!.length >= 3 -> {
                val placesInsideBrand = filterPlaces(placesList)

                setRecyclerViewAdapter(null, placesInsideBrand!!)
            }
            else -> {
                setRecyclerViewAdapter(null, placesList!!)
            }
        }
    }
}
