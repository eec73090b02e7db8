/*
 * Shows the details of one store: name, marketing image, an embedded indoor map, opening hours,
 * location on a map, phone numbers, add-on services and buttons to favourite or select it. After
 * the startup data is ready, onDataInitiialized works out the accent colour and asks the view
 * model for the place named by the "guid" extra. The view model, handed this activity through
 * attachView, then fills the screen through the overridden StoreInterface.View callbacks. The
 * field clr holds the accent colour every section reuses, and mapViewCreated makes sure the
 * MapView gets onCreate before any other lifecycle call is forwarded to it.
 */
package foodie.store

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso

import foodie.InternalConfig
import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.activityInterfaces.StartUpInterface
import foodie.apiresponses.store.OpeningTime
import foodie.apiresponses.store.Place
import foodie.extensions.openGooglePlayWithSKaupatApp
import foodie.extensions.toViewVisibility
import foodie.home.HomeActivity
import foodie.theme.ThemeInterface
import foodie.util.ConfigUtil
import foodie.util.FoodieApiUtil
import foodie.util.GridSpacingItemDecoration
import foodie.util.PlaceUtil
import foodie.util.RetailerApiUtil
import foodie.util.SharedPrefsUtil
import foodie.util.Util
import foodie.views.DynamicImageView

import io.reactivex.disposables.Disposable

import net.cachapa.expandablelayout.ExpandableLayout

class StoreActivity : AppCompatActivity(), ThemeInterface, View.OnClickListener, StoreInterface.View, StartUpInterface, NetworkMonitorInterface {

    lateinit var disposable: Disposable

    /**
     * Both helpers are lazy, so they are built on first use, once the activity is a usable
     * Context.
     */
    val sharedPrefsUtil by lazy { SharedPrefsUtil(this) }
    val placeUtil by lazy { PlaceUtil(this) }

    /**
     * Built on first access from the retail API base URL, a Foodie API helper and this activity as
     * its view.
     */
    val viewModel by lazy {
        StoreViewModel(RetailerApiUtil(ConfigUtil().httpBaseRetail), FoodieApiUtil(this), this)
    }

    /**
     * Kept from onCreate because the MapView is only created later, in showLocation, and needs the
     * original saved state then.
     */
    private var bundleSavedInstanceState: Bundle? = null
    /**
     * Accent colour used by section headers, buttons and phone links; it stays 0 until
     * onDataInitiialized reads the selected place's theme.
     */
    private var clr = 0
    /**
     * True once storeMapview.onCreate has run; onResume, onPause and onDestroy forward to the
     * MapView only after that.
     */
    private var mapViewCreated = false

    /**
     * Network-monitor state; initNetworkMonitor fills it in onStart and the receiver is
     * unregistered again in onStop.
     */
    override var connectionSnackbar: Snackbar? = null
    override var broadcastReceiver: BroadcastReceiver? = null

    override fun onStart() {
        super.onStart()
        initNetworkMonitor()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so a theme it applies can take effect on
        // the inflated views.
        checkTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.store_details_content_holder_ps)
        // The details scroll view stays hidden until generateStoreLayout shows it, so a
        // half-filled screen is never shown.
        showLayout(show = false)
        bundleSavedInstanceState = savedInstanceState
    }

    override fun onInitializationFailed() {
        Toast.makeText(this, R.string.error_perform_action, Toast.LENGTH_LONG).show()
    }

    @SuppressLint("CheckResult")
    override fun onDataInitiialized(placeList: List<Place>) {
        viewModel.attachView(this)
        // Takes the theme of the currently selected place and throws if none is selected;
        // useMainColorOnly picks mainColor, otherwise secondaryColor becomes clr.
        placeUtil.getPlaceTheme(placeUtil.selectedPlace!!).apply {
            clr = if (useMainColorOnly) mainColor else secondaryColor
        }
        // Without a "guid" extra no query is made, so the layout stays hidden.
        intent.extras?.getString("guid")?.let {
            viewModel.getPlaceQuery(it)
        }
    }

    override fun onResume() {
        super.onResume()
        if (mapViewCreated) findViewById<MapView>(R.id.storeMapview)?.onResume()
        // Also runs on every return to the screen, not only on first start.
        checkData()
    }

    override fun onPause() {
        if (mapViewCreated) findViewById<MapView>(R.id.storeMapview)?.onPause()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
    }

    override fun onDestroy() {
        if (mapViewCreated) findViewById<MapView>(R.id.storeMapview)?.onDestroy()
        super.onDestroy()
    }

    override fun showError() {
        Toast.makeText(this, getText(R.string.error_perform_action), Toast.LENGTH_LONG).show()
    }

    /**
     * Each click is passed to the view model along with the place shown, which decides what to do.
     */
    override fun updateOnClickListeners(place: Place) {
        findViewById<ImageView>(R.id.imageFavourite).setOnClickListener { viewModel.favoriteClickHandler(place) }
        findViewById<Button>(R.id.selectStoreButton).setOnClickListener { viewModel.selectStore(place) }
        findViewById<AppCompatButton>(R.id.feedbackButton).setOnClickListener { viewModel.loadFeedbackPage(place) }
    }

    override fun showStoreInfo(place: Place) {
        findViewById<TextView>(R.id.storeNameOverlay).text = place.name
    }

    override fun setAddOnServices(place: Place) {
        // The grid is sized from addonServices before the null check below, but the section only
        // becomes visible when the list has at least one entry.
        initRecyclerView(place, findViewById(R.id.addOnServicesRecyclerView))

        if (place.addonServices != null) {
            if (place.addonServices.isNotEmpty()) {
                findViewById<FrameLayout>(R.id.addOnServicesLayout).visibility = View.VISIBLE
                val adapter = StoreAddOnServicesAdapter(this, place.addonServices)
                findViewById<RecyclerView>(R.id.addOnServicesRecyclerView).adapter = adapter
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "SetTextI18n")
    override fun generateStoreLayout(place: Place) {
        // Reveals the details scroll view hidden in onCreate.
        showLayout(show = true)
        findViewById<Button>(R.id.openStoreLayoutButton).setBackgroundColor(clr)

        // The indoor map address is fixed except for the store's extId, which is appended as the
        // last query value.
        val storeMapUrl = "https://storemap.example/indoor/v1/?apiKey=YOUR_API_KEY&hs=&f=1&s=" + place.extId

        val webSettings: WebSettings = findViewById<WebView>(R.id.StoreLayoutWebView).settings
        // JavaScript is on for the map page; overview mode with a wide viewport scales the page to
        // fit the view's width.
        webSettings.javaScriptEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        findViewById<WebView>(R.id.StoreLayoutWebView).webViewClient = object : WebViewClient() {
            // Keep the store map inside the embedded view
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(storeMapUrl)
                return true
            }
        }
        findViewById<WebView>(R.id.StoreLayoutWebView).loadUrl(storeMapUrl)

        // The full-size map opens through the intent PlaceUtil builds for the same URL.
        findViewById<Button>(R.id.openStoreLayoutButton).setOnClickListener {
            startActivity(placeUtil.getIndoorMapIntent(storeMapUrl))
        }
    }

    override fun updateFavoriteView(favOn: Boolean) {
        if (favOn) {
            findViewById<ImageView>(R.id.imageFavourite).setImageResource(R.drawable.favourite_on)
        } else {
            findViewById<ImageView>(R.id.imageFavourite).setImageResource(R.drawable.favourite)
        }
    }

    override fun showMarketingImage(url: String) {
        Picasso.with(this).load(url).into(findViewById<DynamicImageView>(R.id.storeImage))
    }

    /**
     * The timing header becomes clickable and coloured only when there is at least one opening
     * time; with an empty list the header is left as it was, but the rows are still cleared.
     */
    override fun showOpeningTimes(place: Place, openingTimes: List<OpeningTime>, week: String) {
        if (openingTimes.isNotEmpty()) {
            findViewById<RelativeLayout>(R.id.storeTimingCollapsed).tag = 1
            findViewById<RelativeLayout>(R.id.storeTimingCollapsed).setOnClickListener(this)
            findViewById<RelativeLayout>(R.id.storeTimingCollapsed).setBackgroundColor(clr)
            findViewById<ExpandableLayout>(R.id.expandableLayoutStoreTiming).setBackgroundColor(clr)
        }

        // A failure building today's text is only logged, leaving the previous title in place, so
        // the rest of the section still renders.
        try {
            findViewById<TextView>(R.id.storeTimeTitle).text = placeUtil.getDisplayableOpeningStringForToday(place)
        } catch (e: Exception) {
            Log.e("store time", Log.getStackTraceString(e))
        }

        // LinkedHashMap keeps the order of openingTimes; two entries with the same day name leave
        // one row, in the first position, with the later entry's time.
        val timings: MutableMap<String, String> = LinkedHashMap()
        for (ot in openingTimes) {
            timings[Util.getDayName(ot.date)] = "${placeUtil.getDisplayableOpeningTime(ot)}"
        }
        findViewById<TextView>(R.id.storeTimeHeaderTitle).text =
            getString(R.string.store_weekly_opening_time, week)

        // Old rows are removed first so that calling this again does not duplicate days.
        findViewById<LinearLayout>(R.id.storeTimeLayout).removeAllViews()
        for (day in timings) {
            val time = day.value
            val title = day.key
            val v = LayoutInflater.from(this).inflate(R.layout.store_info_timing_row, null, false)
            v.findViewById<TextView>(R.id.day).text = title
            v.findViewById<TextView>(R.id.time).text = time
            findViewById<LinearLayout>(R.id.storeTimeLayout).addView(v)
        }
    }

    override fun showLocation(place: Place) {
        // Tags 1, 2 and 3 are what onClick switches on to find which section to expand.
        findViewById<RelativeLayout>(R.id.storeLocationCollapsed).tag = 2
        findViewById<RelativeLayout>(R.id.storeLocationCollapsed).setOnClickListener(this)
        findViewById<TextView>(R.id.storeLocationTitle).text = placeUtil.getPlaceAdress(place)
        findViewById<RelativeLayout>(R.id.storeLocationCollapsed).setBackgroundColor(clr)
        findViewById<ExpandableLayout>(R.id.expandableLayoutStoreLocation).setBackgroundColor(clr)

        // The MapView is created at most once with the saved state, then the map is fetched
        // asynchronously.
        if (findViewById<MapView>(R.id.storeMapview) != null) {
            if (!mapViewCreated) {
                findViewById<MapView>(R.id.storeMapview).onCreate(bundleSavedInstanceState)
                mapViewCreated = true
            }
            findViewById<MapView>(R.id.storeMapview).getMapAsync { googleMap ->
                val latLng = LatLng(place.latitude, place.longitude)
                googleMap.addMarker(MarkerOptions().position(latLng).title(placeUtil.getPlaceAdress(place)))
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
                // Resumed here as well, since onResume may already have passed before the MapView
                // was created.
                findViewById<MapView>(R.id.storeMapview).onResume()
            }
        }

        setupNavigateButton(place, findViewById<LinearLayout>(R.id.drivingButtonLayout))
    }

    override fun showPhoneNumbers(place: Place) {
        // With no phones, or a null list, both the header and its expandable body are hidden.
        if (place.phones != null && place.phones.isNotEmpty()) {
            findViewById<RelativeLayout>(R.id.storeContactCollapsed).tag = 3
            findViewById<RelativeLayout>(R.id.storeContactCollapsed).setOnClickListener(this)
            findViewById<RelativeLayout>(R.id.storeContactCollapsed).setBackgroundColor(clr)
            findViewById<ExpandableLayout>(R.id.expandableLayoutStoreContacts).setBackgroundColor(clr)

            findViewById<TextView>(R.id.storeContactsHeader).text = placeUtil.getDisplayablePhoneNumber(place)
            // The sub-header shows the rate of the first phone only; each row below shows its own
            // rate.
            findViewById<TextView>(R.id.storeContactsSubHeader).text = place.phones[0].rate
            findViewById<TextView>(R.id.storeContactsTitle).text = resources
                .getString(R.string.select_store_phone_numbers)

            findViewById<LinearLayout>(R.id.storeContactsLayout).removeAllViews()
            for (ph in place.phones) {
                val v = LayoutInflater.from(this).inflate(R.layout.store_info_phone_row, null, false)

                v.findViewById<TextView>(R.id.storeContactItemTitle).text = ph.rate
                v.findViewById<TextView>(R.id.storeContactNumber).setLinkTextColor(clr)
                // Long numbers get the leading digit replaced by the country prefix
                if (ph.number.length >= 10) {
                    // For example, with a 10-character number the first character is dropped and
                    // the other 9 follow the code from InternalConfig.getPhoneCode().
                    v.findViewById<TextView>(R.id.storeContactNumber).text = InternalConfig.getPhoneCode() + ph.number.substring(1)
                } else {
                    v.findViewById<TextView>(R.id.storeContactNumber).text = ph.number
                }
                findViewById<LinearLayout>(R.id.storeContactsLayout).addView(v)
            }
        } else {
            findViewById<RelativeLayout>(R.id.storeContactCollapsed).visibility = View.GONE
            findViewById<ExpandableLayout>(R.id.expandableLayoutStoreContacts).visibility = View.GONE
        }
    }

    override fun showTransitionBanner(place: Place) {
        findViewById<AppCompatButton>(R.id.transition_link).visibility = place.transitioned.toViewVisibility()
        findViewById<AppCompatButton>(R.id.transition_link).setOnClickListener {
            openGooglePlayWithSKaupatApp()
        }
    }

    /**
     * Opens a geo: search for the store address, restricted to the Google Maps app by setPackage.
     */
    private fun setupNavigateButton(place: Place, button: View) {
        button.isClickable = true
        button.setOnClickListener {
            val gmmIntentUri: Uri = Uri.parse("geo:0,0?q=" + placeUtil.getPlaceAdress(place))
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            startActivity(mapIntent)
        }
    }

    override fun onClick(v: View?) {
        if (v == null) return
        // Only the three section headers tagged in showOpeningTimes, showLocation and
        // showPhoneNumbers register this listener, so the tag is always 1, 2 or 3.
        when (v.tag as Int) {
            1 -> {
                // isExpanded is read right after the toggle, so the chevron points up when the
                // section is expanded and down otherwise; sections 2 and 3 do the same.
                toggleExpandable(findViewById(R.id.expandableLayoutStoreTiming))
                val icon = if (!findViewById<ExpandableLayout>(R.id.expandableLayoutStoreTiming).isExpanded)
                    R.drawable.chevron_down else R.drawable.chevron_up
                findViewById<ImageView>(R.id.storeTimeToggleImage).setImageDrawable(resources.getDrawable(icon))
            }
            2 -> {
                toggleExpandable(findViewById(R.id.expandableLayoutStoreLocation))
                val icon = if (!findViewById<ExpandableLayout>(R.id.expandableLayoutStoreLocation).isExpanded)
                    R.drawable.chevron_down else R.drawable.chevron_up
                findViewById<ImageView>(R.id.storeLocationToggleImage).setImageDrawable(resources.getDrawable(icon))
            }
            3 -> {
                toggleExpandable(findViewById(R.id.expandableLayoutStoreContacts))
                val icon = if (!findViewById<ExpandableLayout>(R.id.expandableLayoutStoreContacts).isExpanded)
                    R.drawable.chevron_down else R.drawable.chevron_up
                findViewById<ImageView>(R.id.storeContactsToggleImage).setImageDrawable(resources.getDrawable(icon))
            }
        }
    }

    private fun toggleExpandable(expandableLayout: ExpandableLayout?) {
        expandableLayout?.apply {
            if (isExpanded) collapse() else expand()
        }
    }

    /**
     * Selecting a store can change the theme, so the theme check and the data check run again.
     */
    override fun onStoreSelected() {
        checkTheme()
        checkData()
    }

    /**
     * Selected: filled button in clr with its listener removed, so it cannot be selected twice.
     * Not selected: bordered button whose listener is the one from updateOnClickListeners.
     */
    override fun updateStoreSelectIcon(place: Place, isSelected: Boolean) {
        if (isSelected) {
            findViewById<Button>(R.id.selectStoreButton).text = resources.getString(R.string.store_selected)
            findViewById<Button>(R.id.selectStoreButton).setTextColor(resources.getColor(R.color.white))
            findViewById<Button>(R.id.selectStoreButton).setBackgroundColor(clr)
            findViewById<Button>(R.id.selectStoreButton).setOnClickListener(null)
        } else {
            val border = resources.getDrawable(R.drawable.button_border_green) as GradientDrawable
            // The stroke is 2 px wide in the accent colour.
            border.setStroke(2, clr)
            findViewById<Button>(R.id.selectStoreButton).background = border
            findViewById<Button>(R.id.selectStoreButton).text = resources.getString(R.string.select_store)
            findViewById<Button>(R.id.selectStoreButton).setTextColor(clr)
        }
    }

    override fun restartApp() {
        // Both flags are set before HomeActivity starts, so the home screen can pick up the new
        // theme.
        sharedPrefsUtil.isThemeUpdated = true
        sharedPrefsUtil.isHomeThemeUpdated = true
        val i = Intent(this, HomeActivity::class.java)
        // CLEAR_TOP finishes any activities above an existing HomeActivity in the task and brings
        // it to the front without a transition.
        i.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(i)
    }

    /**
     * Two-column grid whose height is fixed to whole rows of 180 px, since nested scrolling is off
     * and the outer scroll view scrolls the page.
     */
    private fun initRecyclerView(place: Place, recView: RecyclerView): RecyclerView {
        val spanCount = 2
        val manager = GridLayoutManager(this, spanCount)
        recView.setHasFixedSize(true)
        recView.isNestedScrollingEnabled = false
        recView.layoutManager = manager
        val itemSize: Int = place.addonServices.size
        val lay = findViewById<RecyclerView>(R.id.addOnServicesRecyclerView).layoutParams
        // One row of 180 per started pair of items
        lay.height = when (itemSize % 2 == 0) {
            true -> (itemSize / spanCount) * 180
            else -> (itemSize / spanCount + 1) * 180
        }
        // Items are placed in two columns with 50 px spacing.
        recView.addItemDecoration(GridSpacingItemDecoration(2, 50, true))
        return recView
    }

    private fun showLayout(show: Boolean) {
        findViewById<ScrollView>(R.id.parent_scrollview).visibility = show.toViewVisibility()
    }
    override fun showLoader(show: Boolean) {
        findViewById<RelativeLayout>(R.id.progressloader).visibility = show.toViewVisibility()
    }

    override fun loadingData() {

    }
}
