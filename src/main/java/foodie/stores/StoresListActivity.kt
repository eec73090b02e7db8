/*
 * Hosts the store list: a tabbed ViewPager of store fragments filtered by a search box, plus a
 * locate button that fills the box with the postal code of the device's last network location.
 * Typed text is debounced and kept in searchString, and both typing and data initialisation pass
 * its trimmed value to the pager adapter's refreshView. onCreate wires the listeners, builds the
 * pager, then asks the transition service for an action for the selected place on a background
 * thread and shows it as a dialog. Network monitoring starts in onStart and its receiver is
 * unregistered in onStop.
 */
package foodie.stores

import android.content.BroadcastReceiver
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.arlib.floatingsearchview.util.Util
import com.astuetz.PagerSlidingTabStrip
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.widget.RxTextView
import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.activityInterfaces.StartUpInterface
import foodie.apiresponses.store.Place
import foodie.apiresponses.store.PlaceTheme
import foodie.theme.ThemeInterface
import foodie.transition.StoreTransitionLinkSource
import foodie.transition.StoreTransitionManager
import foodie.transition.StoreTransitionService
import foodie.transition.dialog.show
import foodie.util.FoodieImageUtil
import foodie.util.LocationUtil
import foodie.util.PermissionManager
import foodie.util.PlaceUtil
import foodie.util.wordpress.WordpressApiUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import com.lordalio.Foodie.R

class StoresListActivity: AppCompatActivity(), NetworkMonitorInterface, ThemeInterface, StartUpInterface {

    private var geoCoder: Geocoder? = null
    private var mStorePagerAdapter: StoresTabPagerAdapter? = null
    private val placeUtil by lazy { PlaceUtil(this) }
    /**
     * Read once per activity instance on first access and possibly null; it is handed to the pager
     * adapter when the pager is built.
     */
    val loc: Location? by lazy { LocationUtil(this).lastKnownLocation }
    private val storeTransitionService by lazy { StoreTransitionService(StoreTransitionManager(), WordpressApiUtil()) }
    /**
     * Holds the transition-dialog request; clearing it in onDestroy disposes any pending result so
     * no dialog is shown after the activity is gone.
     */
    private val subscription = CompositeDisposable()

    override var broadcastReceiver: BroadcastReceiver? = null
    override var connectionSnackbar: Snackbar? = null
    override fun onDataInitiialized(placeList: List<Place>) {
        // Reapplies the current filter to freshly initialised data; trimming means a search of "
        // pizza " filters as "pizza".
        mStorePagerAdapter?.refreshView(searchString.trim())
    }

    override fun onInitializationFailed() {
        Toast.makeText(this, R.string.error_perform_action, Toast.LENGTH_LONG).show()
    }

    override fun loadingData() {}

    override fun onStart() {
        super.onStart()
        initNetworkMonitor()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // checkTheme runs before super.onCreate and setContentView, so any theme it applies is in
        // place when the layout is inflated.
        checkTheme()
        super.onCreate(savedInstanceState)
        geoCoder = Geocoder(this, Locale.getDefault())
        setContentView(R.layout.stores_list_activity)
        checkData()
        setSearchBoxTextChangeListener()
        setSearchBoxDoneOrNextListener()
        setLocateButtonOnClickListener()
        // searchString is still empty here because the debounced listener has not fired yet, so
        // the pager starts unfiltered.
        setPagerAdapter(searchString)
        setLocateButtonTheme()
        showTransitionDialogIfNeeded()
    }

    override fun onResume() {
        setLocateButtonTheme()
        super.onResume()
    }

    override fun onRestart() {
        checkData()
        // After returning to the screen, data is rechecked and the favourites list is rebuilt with
        // the current trimmed filter.
        mStorePagerAdapter?.storesTabFragment?.setFavList(searchString.trim())
        super.onRestart()
    }

    override fun onStop() {
        super.onStop()
        // Undoes the network monitoring started in onStart, so registration and unregistration
        // pair up once per visible period.
        unregisterReceiver(broadcastReceiver)
    }

    override fun onDestroy() {
        subscription.clear()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Relaunch the activity once the requested permission has been granted
            PermissionManager.PERMISSION_ACCESS_FINE_LOCATION -> {
                // A cancelled permission request yields an empty results array, so the size check
                // comes before reading the first entry; relaunching gives a new instance whose
                // lazy loc is read again.
                if (grantResults.isNotEmpty() && grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    private fun setPagerAdapter(searchTxt: String){
        mStorePagerAdapter = StoresTabPagerAdapter(supportFragmentManager, searchTxt, loc)
        val mViewPager = findViewById<ViewPager>(R.id.slider_pager)
        if (Build.VERSION.SDK_INT >= 21) {
            mViewPager.isNestedScrollingEnabled = false
        }
        mViewPager.adapter = mStorePagerAdapter
        val mPagerSlidingTabStrip = findViewById<PagerSlidingTabStrip>(R.id.slider_tabs)
        mPagerSlidingTabStrip.setViewPager(mViewPager)
        val pageMargin = 4
        val metrics = resources.displayMetrics
        // The 4 dp margin is converted to pixels for the current screen, e.g. 8 px at a density of
        // 2.0.
        mViewPager.pageMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pageMargin.toFloat(), metrics).toInt()
    }

    /**
     * Stores the raw, untrimmed box text; callers trim it when filtering.
     */
    private var searchString:String = ""
    private fun setSearchBoxTextChangeListener() {
        val searchEditText = findViewById<EditText>(R.id.searchBox)
        // debounce waits until 600 ms pass without a change, so typing "abc" quickly yields a
        // single refresh with "abc".
        RxTextView.textChanges(searchEditText)
                .debounce(600, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { it ->
                    searchString = it.toString()
                    mStorePagerAdapter?.refreshView(searchString.trim())
                }
    }

    fun onStoreSelected() {
        restartActivity()
        checkData()
    }

    private fun setSearchBoxDoneOrNextListener() {
        val searchEditText = findViewById<EditText>(R.id.searchBox)
        searchEditText.setOnEditorActionListener{v, actionId, event ->
            when (actionId and EditorInfo.IME_MASK_ACTION) {
                // actionId is masked with IME_MASK_ACTION so flag bits do not stop Next or Done
                // from matching.
                EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE -> {
                    Util.closeSoftKeyboard(this)
                }
            }
            // Returning true consumes every editor action, not only Next and Done.
            true
        }
    }

    private fun setLocateButtonOnClickListener() {
        findViewById<LinearLayout>(R.id.locateLayout).setOnClickListener{
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            var location: Location? = null
            try {
                // Throws SecurityException when location permission is missing; the click is then
                // logged and ignored.
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } catch (se: SecurityException) {Log.e("checkForCountryTrigger", se.localizedMessage, se)
                return@setOnClickListener
            }
            if (location != null) {
                try {
                    // geoCoder is assigned in onCreate before this listener exists; at most one
                    // address is requested, and IOException (e.g. no network) is only logged.
                    val addresses = geoCoder!!.getFromLocation(location.latitude, location.longitude, 1)
                    if (addresses != null && addresses.isNotEmpty()) {
                        val zipCode = addresses[0].postalCode
                        val searchBox = findViewById<EditText>(R.id.searchBox)
                        // setText also emits through the RxTextView text stream, so after the 600
                        // ms debounce the list refreshes filtered by this postal code.
                        searchBox.setText(zipCode)
                    }
                } catch (e: IOException) {
                    Log.e("geoCoder address", e.localizedMessage, e)
                }

            }
        }
    }

    private fun setLocateButtonTheme() {
        // Without a selected place (not yet initialised) the default colours stay.
        val place = placeUtil.selectedPlace ?: return
        val theme : PlaceTheme = placeUtil.getPlaceTheme(place)
        // Places limited to their main colour use it for the text; others use their secondary
        // colour.
        val textColor = if(theme.useMainColorOnly) theme.mainColor else theme.secondaryColor
        findViewById<TextView>(R.id.locate).setTextColor(textColor)
        findViewById<ImageView>(R.id.navigate_btn).setImageDrawable(FoodieImageUtil.getTextColorTintedImage(this, R.drawable.ic_navigate))
    }

    private fun showTransitionDialogIfNeeded() {
        // Without a selected place there is nothing to look up, so no dialog is requested.
        val selectedPlace = PlaceUtil(this).selectedPlace ?: return
        subscription.add(storeTransitionService.getAction(selectedPlace).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ action ->
                    val source = StoreTransitionLinkSource.STORE_LIST
                    // The dialog is shown first, then the action is recorded as shown through the
                    // service.
                    action.show(source, supportFragmentManager)
                    storeTransitionService.markPopupShown(action)
                }, { e -> Log.e("showTransitionDialog", e.localizedMessage, e) }))
    }

}
