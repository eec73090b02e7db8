/*
 * Hosts the cart screen: it fills the main layout with a cart master fragment, wires the floating
 * search bar and logs a view-cart analytics event. Network monitoring starts in onStart and its
 * receiver is unregistered in onStop, so the two calls stay paired across the visible lifecycle.
 * On resume, a preference flag makes the activity restart itself once so the cart list is rebuilt.
 * Subscriptions in the shared composite disposable are cleared on destroy.
 */
package foodie.cart

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle

import barcodereader.BarcodeCaptureActivity

import com.lordalio.Foodie.R
import com.google.android.material.snackbar.Snackbar
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.search.CartViewSearchCallbackAdapter
import foodie.shoppinglist.CartFireBaseInterface
import foodie.shoppinglist.CartMasterFragment
import foodie.theme.ThemeInterface
import foodie.util.PlaceUtil
import foodie.util.SharedPrefsUtil

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_cart.floatingSearchView

class CartActivity : RxAppCompatActivity(),
        NetworkMonitorInterface, ThemeInterface, CartFireBaseInterface {

    override var compositeSubscription = CompositeDisposable()
    override var broadcastReceiver: BroadcastReceiver? = null
    override var connectionSnackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so it takes effect ahead of layout
        // inflation.
        checkTheme()

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cart)

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.mainLayout,
                        CartMasterFragment.newInstance(R.id.mainLayout))
                .commit()

        setupSearchBar()

        pushViewCartEvent(this)
    }

    override fun onPause() {
        super.onPause()
        // The exit animation is overridden only when the activity is actually finishing, sliding
        // the screen out to the right.
        if (isFinishing) {
            overridePendingTransition(android.R.anim.fade_in,
                    R.anim.slide_out_right)
        }
    }

    override fun onResume() {
        super.onResume()

        // Refresh cart list
        if (SharedPrefsUtil(this).refreshCart) {
            // The flag is cleared before the restart. Otherwise the new instance would find it
            // still set and restart again, looping.
            SharedPrefsUtil(this).refreshCart = false
            finish()
            startActivity(intent)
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


    override fun connected() {
        if (connectionSnackbar != null) {
            connectionSnackbar?.dismiss()
            connectionSnackbar = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeSubscription.clear()
    }

    private fun setupSearchBar() {
        // Throws if no place is selected, because the search adapter is built with the selected
        // place's uuid.
        val mSelectedPlaceUUID = PlaceUtil(this).selectedPlace!!.uuid
        val mOnSearchListener = CartViewSearchCallbackAdapter(this, floatingSearchView,
                mSelectedPlaceUUID)

        with(floatingSearchView) {
            setOnQueryChangeListener(mOnSearchListener)
            setOnSearchListener(mOnSearchListener)
            setSearchHint(resources.getString(R.string.cart_view_search_hint))
            setOnFocusChangeListener(mOnSearchListener)
            setOnMenuItemClickListener{
                if (it.getItemId() == R.id.action_scanner) {
                    startActivity(Intent(this@CartActivity, BarcodeCaptureActivity::class.java))
                }
            }
            floatingSearchView.setOnHomeActionClickListener() { onBackPressed() }
            setLeftActionMode(3)
        }
    }
}
