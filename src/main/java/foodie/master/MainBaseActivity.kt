/*
 * Serves as the base activity that other screens extend. On creation it applies the selected
 * place's theme, then either starts a data initializer (when no stored profile exists) or loads
 * places and favourite products in the background. When the initializer reports a selected place,
 * the activity restarts itself without animation so that the fresh instance picks up the new
 * theme; a reported cart is saved. Lazily built helpers share the activity as their context. It
 * also offers keyboard hiding, tablet detection, locale setup and contact picking, where a
 * READ_CONTACTS request runs alongside the contact lookup.
 */
package foodie.master

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.database.Cursor
import android.os.Bundle
import android.provider.ContactsContract
import android.util.DisplayMetrics
import android.util.Log
import android.view.inputmethod.InputMethodManager

import com.google.android.gms.analytics.Tracker
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import foodie.api.DataInitializer
import foodie.apiresponses.cart.CartResponse
import foodie.apiresponses.entry.Entry
import foodie.apiresponses.store.Place
import foodie.apiresponses.store.PlaceTheme
import foodie.apiresponses.user.Profile
import foodie.cart.CartDataUtil
import foodie.checkout.CheckoutDataUtil
import foodie.products.EntryDataUtil
import foodie.profile.ProfileDataUtil
import foodie.recipes.RecipeDataUtil
import foodie.stores.PlaceDataUtil
import foodie.util.ActionUtil
import foodie.util.CmsUtil
import foodie.util.ConfigUtil
import foodie.util.FoodieApiUtil
import foodie.util.PermissionManager
import foodie.util.PlaceUtil
import foodie.util.RetailerApiUtil
import foodie.util.SharedPrefsUtil
import foodie.util.SokApiUtil
import foodie.util.UserUtil
import foodie.util.ViewUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Locale

open class MainBaseActivity : RxAppCompatActivity() {
    /**
     * Request codes for startActivityForResult; a result carrying one of the contact codes came
     * from the matching branch of startContactsIntent.
     */
    val BARCODE_REQUEST = 1
    val CONTACTS_REQUEST_EMAIL = 837
    val CONTACTS_REQUEST_SMS = 838
    val CONTACTS_REQUEST_EMAIL_OR_NUMBER = 840
    /**
     * A null value here makes checkData run the full data initializer instead of loading cached
     * places and favourites.
     */
    var profile: Profile? = null
    /**
     * Stays null until the background subscription in checkData delivers on the main thread, so
     * readers must handle null.
     */
    var places: List<Place>? = null
    var favouriteProducts: List<Entry>? = null
    /**
     * Stores the negation of the last hasFocus value, so it is true while the window lacks focus;
     * applicationDidEnterBackground reads it.
     */
    var isWindowFocused: Boolean = false
    /**
     * Set in onStop only when isWindowFocused is false, and cleared again in onStart.
     */
    var isAppWentToBg: Boolean = false
    /**
     * Never assigned in this class; reading it before a subclass sets it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mTracker: Tracker
    /**
     * onPause disposes this if it is still active, and nothing here subscribes it again.
     */
    internal var rxBusDisposable: Disposable? = null
    /**
     * Each helper is built on first access with this activity as context; checkTheme reaches
     * placeUtil before super.onCreate.
     */
    val dataInitializer by lazy { DataInitializer(this) }
    val sharedPrefsUtil by lazy { SharedPrefsUtil(this) }
    val userUtil by lazy { UserUtil(this) }
    val placeUtil by lazy { PlaceUtil(this) }
    val permissionManager by lazy { PermissionManager(this) }
    val sokApiUtil by lazy { SokApiUtil() }
    val foodieApiUtil by lazy { FoodieApiUtil(this) }
    val retailerApiUtil by lazy { RetailerApiUtil(ConfigUtil().httpBaseRetail) }
    val cmsUtil by lazy { CmsUtil(this) }
    val recipeDataUtil by lazy { RecipeDataUtil(this) }
    val cartDataUtil by lazy { CartDataUtil(this) }
    val checkoutDataUtil by lazy { CheckoutDataUtil(this) }
    val placeDataUtil by lazy { PlaceDataUtil(this) }
    val profileDataUtil by lazy { ProfileDataUtil(this) }
    val entryDataUtil by lazy { EntryDataUtil(this) }
    val actionUtil by lazy { ActionUtil(this) }
    val viewUtil by lazy { ViewUtil(this) }
    val gson by lazy { Gson() }
    val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) }
    /**
     * Assigned only by checkTheme when a place is selected; reading it with no selected place
     * throws.
     */
    lateinit var placeTheme: PlaceTheme

    var isNetworkFailed = false

    /**
     * Has no backing field: every read and write goes through shared preferences, so the value
     * outlives this activity.
     */
    var sessionKey: String?
        get() = sharedPrefsUtil.sessionKey
        set(value) {
            sharedPrefsUtil.sessionKey = value
        }

    var isSubCustomer: Boolean
        get() = sharedPrefsUtil.isSubCustomer
        set(value) {
            sharedPrefsUtil.isSubCustomer = value
        }

    var rimi: Boolean = false

    /**
     * The theme is applied before super.onCreate so that the place style is already on the theme
     * when the window and any layouts are inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        checkTheme()
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, so subclasses see profile already filled from cache when it
        // exists.
        checkData()
    }

    override fun onStart() {
        // Clears the background flag before the framework's onStart work.
        applicationWillEnterForeground()
        super.onStart()
    }

    override fun onPause() {
        super.onPause()
        if (rxBusDisposable != null && !rxBusDisposable!!.isDisposed) {
            rxBusDisposable!!.dispose()
        }
    }

    override fun onStop() {
        super.onStop()
        applicationDidEnterBackground()
    }

    override fun onResume() {
        // Re-applies the place style on each resume; applyStyle with force true overrides
        // attributes already set on the theme.
        checkTheme()
        super.onResume()
    }

    public override fun onBackPressed() {
        checkTheme()
        super.onBackPressed()
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Whether the app counts as backgrounded in onStop depends on this value.
        isWindowFocused = !hasFocus
        super.onWindowFocusChanged(hasFocus)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Does not call super, so no instance state is saved.
    }

    /**
     * Read from preferences on every access; it is not cached here.
     */
    val deviceLanguageWithFallback: String
        get() = sharedPrefsUtil.deviceLanguageWithFallback

    /**
     * For example, on a first launch with no cached user response, profile is null, so the
     * initializer starts and its observers are registered; otherwise places and favourites load on
     * the io scheduler.
     */
    private fun checkData() {
        profile = profileDataUtil.userResponse?.message?.profile
        if (profile == null) {
            dataInitializer.start()
            registerObservers()
        } else {
            // Work runs on the io scheduler and results arrive on the main thread, replacing the
            // fields wholesale.
            placeUtil.getPlaces().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe { places -> this@MainBaseActivity.places = places }
            entryDataUtil.favouriteProducts.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe { entries -> this@MainBaseActivity.favouriteProducts = entries }
        }
    }

    private fun registerObservers() {
        // Both callbacks run on the main thread; subclasses override onSelectedPlaceReady and
        // onCartReady to react.
        dataInitializer.selectedPlaceObserver.observeOn(AndroidSchedulers.mainThread()).subscribe { place -> this@MainBaseActivity.onSelectedPlaceReady(place) }
        dataInitializer.cartObserver.observeOn(AndroidSchedulers.mainThread()).subscribe { cartResponse -> this@MainBaseActivity.onCartReady(cartResponse) }
    }

    /**
     * Overrides that do not call super skip saving the cart.
     */
    open fun onCartReady(cartResponse: CartResponse) {
        cartDataUtil.saveCartResponse(cartResponse)
    }

    /**
     * By default a newly selected place restarts the activity so that checkTheme applies its theme
     * in the new onCreate.
     */
    open fun onSelectedPlaceReady(place: Place) {
        refreshActivity()
    }

    fun refreshActivity() {
        // Reuses the current intent, so its extras and data carry over to the new instance.
        val intent = intent
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        finish()

        // The zero transitions after finish and after startActivity suppress both exit and enter
        // animations, so the restart looks like an in-place redraw.
        overridePendingTransition(0, 0)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    fun checkTheme() {
        // With no selected place nothing is applied and placeTheme stays unassigned.
        if (placeUtil.selectedPlace != null) {
            placeTheme = placeUtil.getPlaceTheme(placeUtil.selectedPlace!!)
            theme.applyStyle(placeTheme.theme, true)
        }
    }

    fun checkThemeChange() {
        // The flag is reset before the restart, so the new instance does not restart again when it
        // calls this.
        if (sharedPrefsUtil.themeUpdated) {
            sharedPrefsUtil.themeUpdated = false
            refreshActivity()
        }
    }

    fun handleExternalAppLaunch() {
        val uri = intent.data
        if (uri != null && uri.isHierarchical) {
            intent.flags
        }
    }

    /**
     * HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly; with no focused view
     * nothing happens.
     */
    fun hideSoftInput(clearFocus: Boolean) {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = currentFocus
        if (view != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus()!!.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS)
            if (clearFocus) {
                view.clearFocus()
            }
        }
    }

    // Screens with a diagonal of at least 6.5 inches count as tablets
    fun isTablet(): Boolean {
        // Uses the physical xdpi and ydpi. A 1080x1920 screen at 420 dpi gives 2.57 by 4.57
        // inches, about a 5.2 inch diagonal, so false; 1200x1920 at 224 dpi gives 5.36 by 8.57,
        // about 10.1, so true.
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val yInches = dm.heightPixels / dm.ydpi
        val xInches = dm.widthPixels / dm.xdpi
        val diagonalInches = Math.sqrt((xInches * xInches + yInches * yInches).toDouble())
        return if (diagonalInches >= 6.5) {
            true
        } else false

    }

    /**
     * Subclasses overriding this should call super or loadLanguage themselves to keep the stored
     * locale applied.
     */
    open fun initConfig() {
        loadLanguage()
    }

    open fun loadLanguage() {
        // The locale becomes both the JVM default and the resources locale. Built from a new
        // Configuration, only the locale is set on it before resources are updated.
        val locale = sharedPrefsUtil.locale
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    // 3: e-mail, 5: SMS, 10: e-mail or number
    fun startContactsIntent(id: Int) {
        // Any other id launches nothing. All three open the same contact picker; only the request
        // code differs.
        if (id == 3) {
            startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), CONTACTS_REQUEST_EMAIL)
        } else if (id == 5) {
            startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), CONTACTS_REQUEST_SMS)
        } else if (id == 10) {
            startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), CONTACTS_REQUEST_EMAIL_OR_NUMBER)
        }
    }

    fun checkSmsRequestResult(resultCode: Int, data: Intent) {
        // Cancelled picks are ignored. A null data URI or null cursor after an OK result throws
        // through the non-null assertions.
        if (resultCode == Activity.RESULT_OK) {
            // The permission request finishes asynchronously, so the check further down may still
            // fail during this call.
            getReadAccessPermissionFromUser()
            val contactUri = data.data
            val cursor = contentResolver
                    .query(contactUri!!, null, null, null, null)
            // An empty contact cursor skips the lookup entirely.
            if (cursor!!.moveToFirst()) {
                val id = cursor.getString(cursor
                        .getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                val hasNumber = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
                // Only contacts flagged with HAS_PHONE_NUMBER "1" get the phone lookup, and only
                // once READ_CONTACTS is granted: the request above is answered later.
                if (hasNumber.equals("1", ignoreCase = true) && permissionManager.checkPermission(PermissionManager.PERMISSION_READ_CONTACTS)) {
                    // Look up the phone number of the picked contact
                    val numberCursor = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            arrayOf(id.orEmpty()), null)
                    numberCursor!!.moveToFirst()
                    val mobileNumber: String = numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                }
            }

            // Evaluated with no effect.
            fragmentManager
        }
    }

    fun checkEmailRequestResult(resultCode: Int, data: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            // As in checkSmsRequestResult, the permission is requested without waiting for the
            // answer.
            getReadAccessPermissionFromUser()
            val contactUri = data.data

            val cursor = contentResolver
                    .query(contactUri!!, null, null, null, null)

            // The e-mail lookup needs READ_CONTACTS, which the request above grants only later.
            if (cursor!!.moveToFirst() && permissionManager.checkPermission(PermissionManager.PERMISSION_READ_CONTACTS)) {
                val id = cursor.getString(cursor
                        .getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                val emailCursor: Cursor?
                // Look up the e-mail address of the picked contact
                emailCursor = contentResolver.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        arrayOf(id.orEmpty()), null)
                var email: String
                emailCursor!!.moveToFirst()
                // With no e-mail rows, moveToFirst leaves the cursor before the first row, so
                // getString throws; the catch logs the error instead of crashing.
                try {
                    if (emailCursor!!.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)) != null) {
                        email = emailCursor.getString(emailCursor!!.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
                    }
                } catch (e: Exception) {
                    Log.e("checkEmailRequestResult", e.message, e)
                }
            }
        }
    }

    /**
     * Dexter asks the system for READ_CONTACTS and reports the outcome to permissionListener, not
     * to the caller.
     */
    private fun getReadAccessPermissionFromUser() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.READ_CONTACTS)
                .withListener(permissionListener)
                .check()
    }

    private fun applicationDidEnterBackground() {
        // Only counts as backgrounded when isWindowFocused is false at onStop.
        if (!isWindowFocused) {
            isAppWentToBg = true
        }
    }

    private fun applicationWillEnterForeground() {

        if (isAppWentToBg) {
            isAppWentToBg = false
        }

    }


    /**
     * Grants and denials are ignored. When a rationale is due, the request simply continues to the
     * system dialog without showing one.
     */
    private val permissionListener = object : PermissionListener {
        override fun onPermissionGranted(response: PermissionGrantedResponse) {

        }

        override fun onPermissionDenied(response: PermissionDeniedResponse) {

        }

        override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
            println("onPermissionRationaleShouldBeShown  permission: $permission, token: $token")
            token.continuePermissionRequest()
        }

    }
}
