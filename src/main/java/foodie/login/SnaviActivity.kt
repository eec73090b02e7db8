/*
 * Hosts the cart screen. It adds a SnaviView built with the stored access token and sets up a
 * floating search bar for the selected place. onCreate builds the views. onStart starts the
 * network monitor, and onStop unregisters its receiver, so the two calls pair up on every start
 * and stop. The search bar is configured only when a selected place with a uuid exists. One
 * adapter handles query changes, searches and focus, and the menu can open the barcode scanner.
 */
package foodie.login

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import barcodereader.BarcodeCaptureActivity

import com.lordalio.Foodie.R
import com.google.android.material.snackbar.Snackbar
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.search.CartViewSearchCallbackAdapter
import foodie.theme.ThemeInterface
import foodie.util.PlaceUtil
import foodie.util.SharedPrefsUtil
import foodie.views.SnaviView

import kotlinx.android.synthetic.main.activity_cart.*

class SnaviActivity : RxAppCompatActivity(), ThemeInterface, NetworkMonitorInterface {
    override var broadcastReceiver: BroadcastReceiver? = null
    override var connectionSnackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        checkTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
        setupSearchBar()
        val prefsUtil = SharedPrefsUtil(this)
        // SnaviView is added only when an access token is stored. Without one, mainLayout gets no
        // SnaviView.
        if (prefsUtil.accessToken != null) {
            val snavi = SnaviView(this, prefsUtil.accessToken!!)
            snavi.layoutParams =
                    RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val layout = findViewById<LinearLayout>(R.id.mainLayout)
            layout.addView(snavi)
        }
    }

    override fun onStart() {
        super.onStart()
        initNetworkMonitor()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
    }

    private fun setupSearchBar() {
        // Returns early when there is no selected place or the place has no uuid. In that case the
        // search view keeps its layout defaults and gets no listeners.
        val selectedPlace = PlaceUtil(this).selectedPlace ?: return
        val placeUuid = selectedPlace.uuid ?: return
        // One adapter, scoped to placeUuid, serves as the query-change, search and focus listener.
        val searchCallbackAdapter = CartViewSearchCallbackAdapter(this, floatingSearchView, placeUuid)
        floatingSearchView.setOnQueryChangeListener(searchCallbackAdapter)
        floatingSearchView.setOnSearchListener(searchCallbackAdapter)
        floatingSearchView.setSearchHint(resources.getString(R.string.cart_view_search_hint))
        floatingSearchView.setOnFocusChangeListener(searchCallbackAdapter)
        floatingSearchView.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_scanner) {
                startActivity(Intent(this, BarcodeCaptureActivity::class.java))
            }
        }
        // The home action in the search bar behaves the same as the system Back button.
        floatingSearchView.setOnHomeActionClickListener { onBackPressed() }
        floatingSearchView.setLeftActionMode(3)
    }
}
