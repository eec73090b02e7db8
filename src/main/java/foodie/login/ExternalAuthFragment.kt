/*
 * Finishes an external login: it exchanges the "code" argument for tokens, logs the user into the
 * app's API with the access token, then loads the cart, selected place and profile before deciding
 * what to do with an anonymous cart. Control passes through chained RxJava callbacks: token
 * request, then user log-in, then a zip that waits for all three data streams. A progress dialog
 * that cannot be cancelled stays up from view creation until that zip emits. Every branch, success
 * or failure, ends by closing the host activity.
 */
package foodie.login

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.lordalio.Foodie.R

import foodie.api.DataInitializer
import foodie.apiresponses.cart.CartResponse
import foodie.apiresponses.store.Place
import foodie.apiresponses.user.Profile
import foodie.apiresponses.user.RegisterResponse
import foodie.cart.CartDataUtil
import foodie.cart.CartUtil
import foodie.profile.ProfileDataUtil
import foodie.shoppinglist.AnonymousCartAlertDialogFragment
import foodie.util.ActionUtil
import foodie.util.FoodieApiUtil
import foodie.util.MenuUtil
import foodie.util.RxBus
import foodie.util.SharedPrefsUtil
import foodie.util.SokApiUtil

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

// External auth fragment:
// - Takes the code from the fragment arguments, logs the user in and loads the data.
class ExternalAuthFragment : Fragment(), LoginFireBaseInterface {

    /**
     * Set once in onCreate before any request uses it.
     */
    private lateinit var code: String
    private val sokApiUtil by lazy { SokApiUtil() }
    /**
     * The lazy helpers below all use activity!!, so first access must happen while the fragment is
     * attached.
     */
    private val foodieApiUtil by lazy { FoodieApiUtil(activity!!) }
    val profileDataUtil by lazy { ProfileDataUtil(activity!!) }
    val cartDataUtil by lazy { CartDataUtil(activity!!) }
    val actionUtil by lazy { ActionUtil(activity!!) }
    private val dataInitializer by lazy { DataInitializer(activity!!) }
    val sharedPrefsUtil by lazy { SharedPrefsUtil(activity!!) }

    /**
     * Holds the token, log-in, data and cart-create subscriptions so onDestroy can dispose them
     * together.
     */
    private val subscription = CompositeDisposable()

    var mainView: View? = null
    private lateinit var progress: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing argument throws here, before any request starts.
        code = arguments?.getString("code")
                ?: throw IllegalArgumentException("Code argument should be non-null!")
        executeOauth2Call()

        // Caches any emitted cart as the anonymous cart, which handleCartResponse later checks to
        // decide whether a merge is needed.
        cartDataUtil.cartResponse
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { response ->
                    if (response != null) {
                        cartDataUtil.anonymousCart = response
                    }
                }

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainView = inflater.inflate(R.layout.external_auth, container, false)

        // Not cancellable, so the user cannot dismiss it; it closes only when registerObservers
        // receives data, or the activity finishes.
        progress = ProgressDialog(activity!!)
        progress.setTitle(R.string.loading)
        progress.setMessage(resources.getText(R.string.logging_in))
        progress.setCancelable(false)
        progress.show()

        return mainView
    }

    override fun onDestroy() {
        // Disposing pending requests keeps their callbacks from running after destruction, where
        // activity!! and requireActivity would throw.
        subscription.clear()
        super.onDestroy()
    }

    private fun executeOauth2Call() {
        subscription.add(
                sokApiUtil.requestAccessToken(code)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            if (response?.accessToken != null) {
                                val util = SharedPrefsUtil(activity!!)
                                util.setAccessToken(response.accessToken)
                                util.setRefreshToken(response.refreshToken)
                                util.setIdToken(response.idToken)

                                executeApiCall(response.accessToken!!)
                            } else {
                                onLoginFail()
                            }
                        }, { e ->
                            onLoginFail()
                        })
        )
    }

    private fun executeApiCall(accessToken: String) {
        subscription.add(
                foodieApiUtil.logUser(accessToken)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            if (response != null && response.status == 200) {
                                // User data handling starts first, then the login event is pushed.
                                handleNewUserData(response)
                                pushLoginEvent()
                            } else {
                                onLoginFail()
                            }
                        }, { e ->
                            onLoginFail()
                        })
        )
    }

    private fun registerObservers() {
        subscription.add(
                Observable.zip(
                        dataInitializer.cartObserver,
                        dataInitializer.selectedPlaceObserver,
                        dataInitializer.userLoadedObserver,
                        io.reactivex.functions.Function3 { response: CartResponse, _: Place, profile: Profile -> response })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { response: CartResponse ->
                                    progress.dismiss()
                                    sharedPrefsUtil.setThemeUpdated(true)
                                    MenuUtil(requireActivity()).loadTopLevelCategories()
                                    handleCartResponse(response)
                                },
                                { _ ->
                                    finish()
                                })
        )
    }

    private fun handleNewUserData(logUserResponse: RegisterResponse) {
        // Clears all stored preferences first, then stores the session key from the log-in
        // response.
        sharedPrefsUtil.clearAll()
        sharedPrefsUtil.setSessionKey(logUserResponse.message.auth.session_key)

        // Loading starts here and the zipped observers are registered right after.
        dataInitializer.start()
        registerObservers()
    }

    private fun handleCartResponse(cartResponse: CartResponse) {
        // With status 200: a non-empty anonymous cart plus a non-empty user list opens the merge
        // dialog; an empty user list copies the anonymous cart over and finishes; no anonymous
        // cart just finishes.
        if (cartResponse.status == 200) {
            val anonymousCart = cartDataUtil.anonymousCart
            if (anonymousCart != null && !anonymousCart.isEmpty) {
                if (cartResponse.message.shoppingList.shoppingListItems.isNotEmpty()) {
                    showMergeCartDialog()
                } else {
                    CartUtil.addAnonymousCartToUserCart(requireContext())
                    finish()
                }
            } else {
                finish()
            }
        } else if (cartResponse.status == 404) {
            // Status 404 leads to creating a cart; on a 200 reply it is saved, published on RxBus
            // and filled from the anonymous cart, and the activity finishes either way.
            subscription.add(foodieApiUtil.cartCreate
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { response ->
                        if (response != null && response.status == 200) {
                            cartDataUtil.saveCartResponse(response)
                            RxBus.publish(response)

                            CartUtil.addAnonymousCartToUserCart(requireContext())
                        }
                        finish()
                    })
        } else {
            // Any other status closes the activity without merging.
            finish()
        }
    }

    private fun showMergeCartDialog() {
        // The merge dialog is shown after a short delay.
        Handler().postDelayed({
            // The dialog's dismiss callback closes the activity, so the flow ends only after the
            // user answers.
            AnonymousCartAlertDialogFragment
                    .newInstance(onDismiss = { finish() })
                    .show(requireActivity().supportFragmentManager, null)
        }, 100)
    }

    /**
     * Closing the host activity ends the whole login flow.
     */
    internal fun finish() {
        requireActivity().finish()
    }

    private fun onLoginFail() {
        // Shows the failure message before closing the activity, so the user learns why the flow
        // ended.
        Toast.makeText(activity!!, R.string.login_fail, Toast.LENGTH_LONG).show()

        finish()
    }
}
