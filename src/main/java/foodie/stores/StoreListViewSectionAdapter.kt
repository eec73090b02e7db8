/*
 * Binds one section of store rows for a sectioned RecyclerView: a header, then one row per Place,
 * with an optional map on the first row. The constructor reorders the places with PlaceSorter when
 * a location is given, and every row helper reads from that reordered list by position.
 * onBindItemViewHolder stores the row's place in item before it calls setStoreButton, which reads
 * that field, so this order must stay. Tapping a row opens StoreActivity, while the select button
 * hands the place to StoreTabViewModel, which reports back through the attached view.
 */
package foodie.stores

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import foodie.apiresponses.store.Place
import foodie.extensions.openGooglePlayWithSKaupatApp
import foodie.extensions.toViewVisibility
import foodie.profile.ProfileDataUtil
import foodie.store.StoreActivity
import foodie.util.ConfigUtil
import foodie.util.FoodieApiUtil
import foodie.util.FoodieImageUtil
import foodie.util.PlaceSorter
import foodie.util.PlaceUtil
import foodie.util.RetailerApiUtil
import foodie.util.SharedPrefsUtil

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.io.IOException
import java.util.Locale

/**
 * hasMapView is unwrapped with !! when the first row is bound, so it must not be null whenever the
 * list has items; loc drives both the sorting and the map.
 */
class StoreListViewSectionAdapter(var activity: Activity, internal var header: String
                                  , private var placeList: List<Place>
                                  , private var hasMapView : Boolean?
                                  ,var view: StoresTabFragmentInterface.View, val loc :Location?
                                  ): StatelessSection(R.layout.store_list_header,
    R.layout.store_list_footer,R.layout.store_row_in_list_view)  {
    /**
     * Set only inside the getMapAsync callback, so reading it before the map is ready throws
     * UninitializedPropertyAccessException.
     */
    lateinit var gMap:GoogleMap
    /**
     * Holds the place of the row being bound and is overwritten on each bind, so after binding it
     * holds the last bound row, not a clicked one.
     */
    var item: Place?=null
    var placeUtil: PlaceUtil = PlaceUtil(activity)
    var sharedPrefsUtil: SharedPrefsUtil = SharedPrefsUtil(activity)
    var profileDataUtil: ProfileDataUtil = ProfileDataUtil(activity)
    /**
     * Collects every marker added across map binds, and the camera bounds are built from this
     * whole list.
     */
    var markersList=mutableListOf<Marker>()
    /**
     * Although lazy, the init block touches it, so the view model is created and the view attached
     * during construction.
     */
    val viewModel by lazy {
        StoreTabViewModel(RetailerApiUtil(ConfigUtil().httpBaseRetail), FoodieApiUtil(activity), activity)
    }

    init {
        viewModel.attachView(view)
        if (loc != null) {
            // After this, positions refer to the sorted order, which the click and select handlers
            // rely on.
            placeList = PlaceSorter.sortPlaces(activity,placeList, loc!!)
        }
    }
    override fun getContentItemsTotal(): Int {
        // With zero places there are no item rows, so the first row and setMapView are never
        // reached.
        return placeList.size
    }
    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return RecyclerViewHolders(view)
    }
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var itemHolder = holder as RecyclerViewHolders
        item = placeList[position]
        // Only the first row can host the map; other rows hide it because a recycled holder may
        // still show it from an earlier bind.
        if(isPositionHeader(position)) {
            // Throws if hasMapView was passed as null.
            if(hasMapView!!) {
                itemHolder.mapView.visibility=View.VISIBLE
                setMapView(itemHolder,placeList)
            }
            else
                itemHolder.mapView.visibility=View.GONE
        }
        else{
            itemHolder.mapView.visibility=View.GONE

        }
            itemHolder.name.setText(item!!.name)
            itemHolder.address.setText(placeUtil.getPlaceAdress(item!!))
            setStoreButton(itemHolder)
            setStoreTiming(itemHolder,position)
            setDeliverableIcon(itemHolder,position)
            setPickupIcon(itemHolder,position)
            setItemOnClickListener(itemHolder,position)
            selectStoreOnClickListener(itemHolder,position)
            item?.let { setTransitionLink(itemHolder, it) }
        }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        var headerViewHolder = holder as HeaderViewHolder
        // The empty string hides both header layouts, the localized favourites label shows the
        // favourites layout, and any other text is shown as a plain title.
        when (header) {
            "" -> {headerViewHolder.headerTitleLayout.visibility = View.GONE
                headerViewHolder.favouritesHeaderLayout.visibility = View.GONE
            }
           activity.resources.getString(R.string.favorites) -> {headerViewHolder.favouritesHeaderLayout.visibility = View.VISIBLE
                headerViewHolder.headerTitleLayout.visibility = View.GONE}
            else ->   {
                headerViewHolder.textViewHeader.text = header
                headerViewHolder.headerTitleLayout.visibility = View.VISIBLE
                headerViewHolder.favouritesHeaderLayout.visibility = View.GONE}
        }

    }
    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }
    private fun setStoreButton(itemHolder: RecyclerViewHolders){
      // Without a stored user response the button is left as the layout or a recycled holder had
      // it.
      if (sharedPrefsUtil.getUserResponse() != null) {
          // A selected place must exist whenever a user response does, or the !! throws.
          val selectedPlace: Place = placeUtil.selectedPlace!!
          val colorInt: Int = placeUtil.getTextColor(selectedPlace)
          val itemPlace: Place = item!!
          val storeSelectBorder = activity.resources.getDrawable(R.drawable.button_border_green) as GradientDrawable
          // Stroke width is 2 px, in the same color as the button text.
          storeSelectBorder.setStroke(2, colorInt)
          // Stores are matched by uuid, so the selected store gets the filled gray style and every
          // other store the outlined one.
          if (selectedPlace.uuid.contentEquals(itemPlace.uuid))
              setSelectedStoreButton(itemHolder)
          else {
              itemHolder.selectOnImg.visibility = View.GONE
              itemHolder.selectStoreBtn.text = activity.resources.getString(R.string.select_store_in_two_lines)
              itemHolder.selectStoreBtn.setTextColor(colorInt)
              itemHolder.selectStoreBtn.setTypeface(null, Typeface.NORMAL);
              itemHolder.storeSelectSection.setBackgroundDrawable(storeSelectBorder)
          }
        }
    }
    private fun setSelectedStoreButton(itemHolder: RecyclerViewHolders){
        itemHolder.selectOnImg.visibility = View.VISIBLE
        itemHolder.selectStoreBtn.text = activity.resources.getString(R.string.selected)
        itemHolder.selectStoreBtn.setTextColor(activity.resources.getColor(R.color.white))
        itemHolder.selectStoreBtn.setTypeface(null, Typeface.NORMAL);
        itemHolder.storeSelectSection.setBackgroundColor(activity.resources.getColor(R.color.medium_gray))
    }
    private fun setStoreTiming(itemHolder : RecyclerViewHolders,position: Int){
        // The inner catch hides the time view when formatting fails, so no stale text stays
        // visible; the outer catch covers failures outside that call.
        try {
            if (placeList[position].openingTimes != null) {
                try {
                    val storeTiming: CharSequence = placeUtil.getDisplayableOpeningStringForToday(placeList[position])
                    itemHolder.time.setText(storeTiming)
                    itemHolder.time.setVisibility(View.VISIBLE)
                } catch (e: Exception) {
                    Log.e("stores", Log.getStackTraceString(e))
                    itemHolder.time.setVisibility(View.GONE)
                }
            } else {
                itemHolder.time.setVisibility(View.GONE)
            }
        }
         catch (e: Exception){
            e.printStackTrace()
        }
    }
    private fun setDeliverableIcon(itemHolder : RecyclerViewHolders,position: Int) {
        // Deliverable stores get the tinted delivery icon and label, and the rest get the gray
        // no-delivery pair.
        if (placeUtil.isDeliverable(placeList.get(position))) {
            itemHolder.deliveryAvailabilityIcon.setImageDrawable(
                FoodieImageUtil.getTextColorTintedImage(activity, R.drawable.delivery)
            )
            itemHolder.deliveryAvailabilityText.text = activity.resources.getString(R.string.home_delivery)
        } else {
            itemHolder.deliveryAvailabilityIcon.setImageResource(R.drawable.no_delivery_gray)
            itemHolder.deliveryAvailabilityText.text = activity.resources.getString(R.string.no_home_delivery)
        }
    }
    private fun setPickupIcon(itemHolder : RecyclerViewHolders,position: Int){
        if (placeUtil.isPickUpAvailable(placeList[position])) {
            itemHolder.pickAndGoAvailabilityIcon.setImageDrawable(
                 FoodieImageUtil.getTextColorTintedImage(activity, R.drawable.click_and_collect_green_ps)
            )
            itemHolder.pickAndGoAvailabilityText.text = activity.resources.getString(R.string.pickup_location_title)
        } else {
            itemHolder.pickAndGoAvailabilityIcon.setImageResource(R.drawable.no_click_and_collect_gray)
            itemHolder.pickAndGoAvailabilityText.text = activity.resources.getString(R.string.no_pickup_location)
        }
    }
    private fun setItemOnClickListener(itemHolder : RecyclerViewHolders,position: Int ) {
        // The listener captures position at bind time, so it opens the place at that index of the
        // sorted list.
        itemHolder.layout.setOnClickListener { view ->
            val intent: Intent = Intent(activity, StoreActivity::class.java)
            intent.putExtra("guid", placeList[position].uuid)
            activity.startActivity(intent)
        }
    }
    private fun selectStoreOnClickListener(itemHolder : RecyclerViewHolders,position: Int ){
        itemHolder.selectStoreBtn.setOnClickListener {
            // The view model closes the keyboard, shows the loader and reports the result to the
            // fragment view.
            viewModel.selectStore(placeList.get(position))
        }
    }
    private fun setMapView(holder: RecyclerViewHolders,stores :List<Place>) {
        val geocoder = Geocoder(activity, Locale.getDefault())
        // With no location nothing is drawn, and the map view stays visible but empty.
        if (loc != null) {
            try {
                // Reverse geocoding runs on the calling thread, and its result only acts as a
                // gate: the map is set up only if at least one address is found for loc.
                val addressList: List<Address>? =
                    geocoder.getFromLocation(loc!!.latitude, loc!!.longitude, 1)
                if (addressList != null && addressList.isNotEmpty()) {
                    if (holder.mapView != null) {
                        // A MapView needs onCreate before getMapAsync; onResume follows in
                        // setMarkersInMap once the markers are placed.
                        holder.mapView.onCreate(Bundle())
                        holder.mapView.getMapAsync { googleMap: GoogleMap? ->
                            setMarkersInMap(
                                holder, googleMap!!
                            )
                        }
                    }
                }
            } catch (e: IOException) {
                // Geocoder I/O failures are logged and leave the map without markers.
                Log.e("geocoder address", e.localizedMessage, e)
            }
        }
    }

    private fun setMarkersInMap(holder:RecyclerViewHolders, googleMap: GoogleMap ){
        gMap = googleMap
        val resources: Resources = holder.itemView.context.resources
        for (i in 0..placeList!!.size-1) {
            val place = placeList[i]
            val storeLatLng = LatLng(place.latitude, place.longitude)
            val marker=googleMap.addMarker(
                MarkerOptions()
                .position(storeLatLng)
                .title(place.name))
            // Each marker's info window is opened in turn, but the map shows only one info window
            // at a time, so the last marker's stays open.
            marker!!.showInfoWindow()
            markersList.add(marker)
        }
        val builder: LatLngBounds.Builder = LatLngBounds.Builder()
        // Bounds include every marker in markersList, so markers from earlier binds widen the
        // camera area too.
        for(markerItem in 0..markersList.size-1){
            builder.include(markersList[markerItem]!!.position)
        }
        // build needs at least one point; placeList is non-empty whenever the first row is bound,
        // so markersList has entries here.
        val bounds: LatLngBounds =builder.build()
        /**
         * Boundaries for camera & default padding that gets passed to camera updates.
         */
        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels
        // For example, a screen 1080 px wide gives a padding of 108 px on each side.
        val padding = (width * 0.10).toInt() // offset from edges of the map 10% of screen

        // Passes the screen size as the map dimensions instead of the measured MapView size.
        val cu: CameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)
        googleMap.animateCamera(cu)
        // Resumes the MapView so it starts drawing after onCreate.
        holder.mapView.onResume()
    }
    private fun setTransitionLink(itemHolder: RecyclerViewHolders, place: Place){
        val itemView= itemHolder.itemView
        // Shown or hidden according to the place's transitioned flag.
        itemView.findViewById<AppCompatButton>(R.id.transition_link).visibility=place.transitioned.toViewVisibility()
        itemView.findViewById<AppCompatButton>(R.id.transition_link).setOnClickListener{
            val context: Context=itemView.context
            // Calls the context extension openGooglePlayWithSKaupatApp with the row view's
            // context.
            context.openGooglePlayWithSKaupatApp()
        }
    }
}
