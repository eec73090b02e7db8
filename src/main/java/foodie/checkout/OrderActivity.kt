/*
 * Runs a multi-step checkout screen that serves as the view for FoodieCheckoutMainViewModel. The
 * view model decides which step to show and calls one of the show methods. Each of these refreshes
 * a lazily built step view with the current checkoutState and appends it to the
 * foodieCheckoutMainView container. Most step views publish new states through an observer, which
 * is delivered on the main thread and stored through updateState. The next and previous buttons
 * hand the latest state back to the view model. Nothing can run before initializePrerequisites
 * delivers its value, because that is the only place checkoutState is first assigned.
 */
package foodie.checkout

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.lordalio.Foodie.R
import com.google.android.material.snackbar.Snackbar
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.foodieCheckout.Suggestion
import foodie.checkout.clickandcollect.ClickAndCollectView
import foodie.checkout.contactinfo.ContactInfoView
import foodie.checkout.deliveryMethodSelection.DeliveryMethodView
import foodie.checkout.deliveryStoreSelection.DeliveryStoreSelectionView
import foodie.checkout.deliveryaddress.DeliveryAddressView
import foodie.checkout.notAvailableProducts.NotAvailableProductsView
import foodie.checkout.notAvailableProducts.warning.NotAvailableProductsWarningDialogFragment
import foodie.checkout.onlinePayment.OnlinePaymentView
import foodie.checkout.orderSummary.OrderSummaryView
import foodie.checkout.slotselection.SlotSelectionView
import foodie.checkout.thankYouPage.ThankYouView
import foodie.extensions.toViewVisibility
import foodie.shoppinglist.CartFireBaseInterface
import foodie.theme.ThemeInterface
import foodie.util.FoodieApiUtil
import foodie.util.SharedPrefsUtil
import foodie.util.reservation.ReservationUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class OrderActivity : RxAppCompatActivity(), FoodieCheckoutMainInterface.View,
        NetworkMonitorInterface, CartFireBaseInterface, ThemeInterface {
    companion object {
        /**
         * Request code that onActivityResult checks to pick up the result of a product switch.
         */
        const val REQUEST_CODE_SWITCH_PRODUCT = 100
    }

    /**
     * Overridden from an implemented interface and cleared in onDestroy, together with
     * subscription.
     */
    override var compositeSubscription: CompositeDisposable = CompositeDisposable()

    /**
     * whenever a view requests scheduling of completion of no of tasks it will add its rx subscription here
     * */
    private var subscription: CompositeDisposable = CompositeDisposable()

    /**
     * Current subscription to the payment view, replaced each time the payment view is shown
     * */
    private var paymentDisposable: Disposable? = null

    /**
     * It is assigned only in the initializePrerequisites callback and then replaced by
     * updateState. Reading it earlier, including through any lazy step view, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var checkoutState: FoodieCheckoutState

    /**
     * Provide delivery method selection user interface
     * **/
    private val deliveryMethodView: DeliveryMethodView by lazy {
        // Each lazy step view receives the checkoutState value from the moment it is first
        // accessed. Later states reach it only through refresh(checkoutState), which every show
        // method calls.
        DeliveryMethodView(this, checkoutState)
    }

    /**
     * To provide user interface for click and collect
     * **/
    private val clickAndCollectView: ClickAndCollectView by lazy {
        ClickAndCollectView(this, checkoutState)
    }

    /**
     * Pick up contact information
     * **/
    private val contactInfoView: ContactInfoView by lazy {
        ContactInfoView(this, checkoutState, viewModel)
    }

    /**
     * Slot selection
     * **/
    private val slotSelectionView: SlotSelectionView by lazy {
        SlotSelectionView(this, checkoutState)
    }

    /**
     * Initialize and control the state of UI
     *
     * **/
    private val viewModel: FoodieCheckoutMainViewModel by lazy {
        // The view model builds its own FoodieApiUtil, ReservationUtil and SharedPrefsUtil. These
        // are separate instances from the sharedPrefsUtil and reservationUtil fields below.
        FoodieCheckoutMainViewModel(this, FoodieApiUtil(this),
                ReservationUtil(this), SharedPrefsUtil(this))
    }

    private val sharedPrefsUtil: SharedPrefsUtil by lazy {
        SharedPrefsUtil(this)
    }

    private val reservationUtil: ReservationUtil by lazy {
        ReservationUtil(this)
    }

    /**
     * View for address selection
     * **/
    private val deliveryAddressView: DeliveryAddressView by lazy {
        DeliveryAddressView(this, checkoutState, viewModel)
    }

    private val deliveryStoreSelectionView: DeliveryStoreSelectionView by lazy {
        DeliveryStoreSelectionView(this, checkoutState)
    }

    private val notAvailableProductsView: NotAvailableProductsView by lazy {
        NotAvailableProductsView(this, checkoutState, viewModel)
    }

    private val paymentView: OnlinePaymentView by lazy {
        OnlinePaymentView(this, checkoutState)
    }

    private val thankYouView: ThankYouView by lazy {
        ThankYouView(this, checkoutState)
    }

    private val orderSummaryView: OrderSummaryView by lazy {
        OrderSummaryView(this, checkoutState, viewModel)
    }

    /**
     * connection snackbar
     * */
    override var connectionSnackbar: Snackbar? = null

    /**
     * network monitor broadcast receiver
     * */
    override var broadcastReceiver: BroadcastReceiver? = null

    /*Initial Setup onCreate method*/
    override fun onCreate(savedInstanceState: Bundle?) {
        // checkTheme runs before super.onCreate and setContentView, so any theme it applies is in
        // place before the layout is inflated.
        checkTheme()
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.foodie_checkout_main)

        // The view is attached before the prerequisites are requested, so the view model can
        // already call back into this activity, for example showLoader.
        viewModel.attachView(this)

        // The button listeners and viewModel.start are set up only once the prerequisites arrive,
        // because they all need checkoutState.
        viewModel.initializePrerequisites {
            // initialize a check out state object
            checkoutState = FoodieCheckoutState(it)

            // setup next and previous buttons
            findViewById<AppCompatButton>(R.id.checkoutNext).setOnClickListener {
                // The listener reads the field when the button is clicked, so it always passes the
                // newest state stored by updateState.
                viewModel.handleNavigationNext(checkoutState)
            }
            findViewById<AppCompatButton>(R.id.checkoutPrevious).setOnClickListener {
                viewModel.handleNavigationPrevious(checkoutState)
            }

            viewModel.start(checkoutState)

            pushCheckoutEvent(this)
        }
    }

    /*Handling activity response on activity result*/
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for request code 100 is handled here. A cancelled result for
        // code 100, or any other code, goes to super. If either item extra is missing or null, the
        // switch is silently skipped.
        if (requestCode == REQUEST_CODE_SWITCH_PRODUCT && resultCode == Activity.RESULT_OK) {
            val originalShoppingItem = data?.getSerializableExtra("original_shopping_item") as ShoppingItem?
            val switchShoppingItem = data?.getSerializableExtra("switch_shopping_item") as ShoppingItem?

            if (originalShoppingItem != null && switchShoppingItem != null) {
                viewModel.switchUnavailableItem(originalShoppingItem, switchShoppingItem, checkoutState)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /*to show delivery method*/
    override fun showDeliveryMethodView() {
        // subscribeOn(io) with observeOn(mainThread) means updateState runs on the UI thread, so
        // checkoutState is written only there.
        subscription.add(deliveryMethodView.observer.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe { updateState(it) })

        deliveryMethodView.refresh(checkoutState)

        // A view can have only one parent. Appending the same lazy view again would throw
        // IllegalStateException unless clearViews has removed it from the container first.
        findViewById<LinearLayout>(R.id.foodieCheckoutMainView).addView(deliveryMethodView)
    }

    /*To clear views*/
    override fun clearViews() {
        // Removes every step view from the container, so each show method starts from an empty
        // list and the lazy views can be re-added.
        this.findViewById<LinearLayout>(R.id.foodieCheckoutMainView).removeAllViews()
    }

    /*To load click and collect locations*/
    override fun showClickAndCollectLocations() {
        clickAndCollectView.refresh(checkoutState)

        subscription.add(clickAndCollectView.observer.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    updateState(it)

                    // The new state is stored first, and then an ERROR page shows the exit toast
                    // and finishes the activity.
                    if (it.currentPage == CheckoutPage.ERROR) {
                        errorAndFinish()
                    }
                })

        findViewById<LinearLayout>(R.id.foodieCheckoutMainView).addView(clickAndCollectView)
    }

    /*To show address selection*/
    override fun showAddressSelection() {
        deliveryAddressView.refresh(checkoutState)
        // The refresh comes before inflate, so the view inflates its content against the current
        // state.
        deliveryAddressView.inflate()

        subscription.add(deliveryAddressView.observer.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe { updateState(it) })

        findViewById<LinearLayout>(R.id.foodieCheckoutMainView).addView(deliveryAddressView)
    }

    /*To show address suggestions view*/
    override fun showAddressSuggestionsView(suggestions: List<Suggestion>) {
        deliveryAddressView.showAddressSuggestionsView(suggestions)
    }

    /*To show contact information*/
    override fun showContactInfo() {
        contactInfoView.refresh(checkoutState)

        subscription.add(contactInfoView.observer.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
            updateState(it)
        })

        findViewById<LinearLayout>(R.id.foodieCheckoutMainView).addView(contactInfoView)
    }

    /*To show slot selection view*/
    override fun showSlotSelection() {
        slotSelectionView.refresh(checkoutState)

        subscription.add(slotSelectionView.observer.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    updateState(it)
                })

        findViewById<LinearLayout>(R.id.foodieCheckoutMainView)
                .addView(slotSelectionView)
    }

    /*To show store selection view*/
    override fun showStoreSelectionView() {
        // No observer is attached for this step, so the view only receives state through refresh
        // and never pushes a new one back here.
        deliveryStoreSelectionView.refresh(checkoutState)

        findViewById<LinearLayout>(R.id.foodieCheckoutMainView).addView(deliveryStoreSelectionView)
    }

    /*To show products not available view*/
    override fun showProductNotAvailableView() {
        // Both theme flags are set to true in shared preferences whenever this step is shown,
        // before the view is refreshed.
        sharedPrefsUtil.setThemeUpdated(true)
        sharedPrefsUtil.setHomeThemeUpdated(true)
        notAvailableProductsView.refresh(checkoutState)

        // add on view
        findViewById<LinearLayout>(R.id.foodieCheckoutMainView).addView(notAvailableProductsView)
    }

    /*To show order summary*/
    override fun showOrderSummaryView() {
        orderSummaryView.refresh(checkoutState)

        // The order summary relabels the next button with the checkout string. Other steps change
        // the label only through setNextButtonText.
        findViewById<AppCompatButton>(R.id.checkoutNext).text = getString(R.string.checkout)
        findViewById<LinearLayout>(R.id.foodieCheckoutMainView).addView(orderSummaryView)
    }

    /*To show online payment*/
    override fun showOnlinePayment() {
        paymentView.refresh(checkoutState)
        // The navigation bar is hidden while payment runs. It is shown again only on
        // ORDER_PAYMENT_FAIL.
        findViewById<CardView>(R.id.checkoutNavigationView).visibility = View.GONE

        // CompositeDisposable.remove disposes the previous payment subscription. Showing the
        // payment step a second time therefore does not leave two listeners calling updateState
        // and the navigation methods.
        paymentDisposable?.let { subscription.remove(it) }
        subscription.add(paymentView.observer.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
            updateState(it)

            // On failure, the navigation bar comes back and the flow returns to the order summary.
            // On success, the order list is flagged for refresh, the reservation is cancelled and
            // the thank-you page follows. Any other page only updates the state.
            if (it.currentPage == CheckoutPage.ORDER_PAYMENT_FAIL) {
                findViewById<CardView>(R.id.checkoutNavigationView).visibility = View.VISIBLE
                viewModel.moveToOrderSummary(it)
            } else if (it.currentPage == CheckoutPage.ORDER_PAYMENT_SUCCESS) {
                sharedPrefsUtil.setRefreshOrderList(true)
                reservationUtil.cancel()
                viewModel.moveToThankYouPage(it)
            }
        }.also { paymentDisposable = it })

        findViewById<LinearLayout>(R.id.foodieCheckoutMainView).addView(paymentView)
    }

    /**
     * To show thank you page
     */
    override fun showThankYouPage() {
        thankYouView.refresh(checkoutState)
        // The navigation bar stays hidden on the thank-you page, so there is no next or previous
        // step from here.
        findViewById<CardView>(R.id.checkoutNavigationView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.foodieCheckoutMainView).addView(thankYouView)
    }

    /*To enable next button*/
    override fun enableNextButton() {
        findViewById<AppCompatButton>(R.id.checkoutNext).isEnabled = true
        // View.backgroundTintList can be set only from API 21. Older devices keep the enabled
        // state without the colour change.
        if (Build.VERSION.SDK_INT >= 21) {
            findViewById<AppCompatButton>(R.id.checkoutNext).backgroundTintList = ContextCompat
                    .getColorStateList(this, R.color.prisma_cta_color)
        }
    }

    /*To disable next button*/
    override fun disableNextButton() {
        findViewById<AppCompatButton>(R.id.checkoutNext).isEnabled = false
        if (Build.VERSION.SDK_INT >= 21) {
            findViewById<AppCompatButton>(R.id.checkoutNext).backgroundTintList = ContextCompat
                    .getColorStateList(this, R.color.gray)
        }
    }

    /*To set text for next button*/
    override fun setNextButtonText(text: String) {
        findViewById<AppCompatButton>(R.id.checkoutNext).text = text
    }

    override fun updateProductNotAvailableView() {
        notAvailableProductsView.refresh(checkoutState)
    }

    override fun showProductNotAvailableWarning() {
        val notAvailableProductsWarningDialogFragment = NotAvailableProductsWarningDialogFragment.newInstance({
            // The dialog's callback bypasses the unavailable-products check and moves straight to
            // slot selection, using the state current at the time of the click.
            viewModel.forceMoveToSlotSelectionView(checkoutState)
        })

        notAvailableProductsWarningDialogFragment.show(supportFragmentManager,
                NotAvailableProductsWarningDialogFragment::class.java.simpleName)
    }

    /*No delivery method selected error*/
    override fun noDeliveryMethodSelectedError() {
        Toast.makeText(this, getString(R.string.select_delivery_method_first), Toast.LENGTH_SHORT).show()
    }

    /*No store selected error*/
    override fun noStoreSelectedError() {
        Toast.makeText(this, getString(R.string.chooose_store_first), Toast.LENGTH_SHORT).show()
    }

    /*No pickup location selected error*/
    override fun noPickupLocationSelectedError() {
        Toast.makeText(this, getString(R.string.foodiecheckout_cc_not_selected_error), Toast.LENGTH_SHORT).show()
    }

    /*contact info error*/
    override fun contactInfoError() {
        Toast.makeText(this, getString(R.string.foodie_checkout_fill_contact_info), Toast.LENGTH_SHORT).show()
    }

    /*slot not selected error*/
    override fun slotNotSelectedError() {
        Toast.makeText(this, getString(R.string.select_slot_first), Toast.LENGTH_SHORT).show()
    }

    /*unable to load profile error*/
    override fun unableToLoadProfileError() {
        Toast.makeText(this, getString(R.string.error_perform_action), Toast.LENGTH_SHORT).show()
    }

    /*Updating states*/
    override fun updateState(newState: FoodieCheckoutState) {
        // This is the single place checkoutState changes after creation. Step observers and the
        // view model both replace the whole object rather than mutating it.
        this.checkoutState = newState
    }

    /*Exiting checkout*/
    override fun exitCheckout() {
        this.finish()
    }

    /*Displaying errors and finish*/
    override fun errorAndFinish() {
        Toast.makeText(this, getString(R.string.foodie_checkout_error_exit), Toast.LENGTH_SHORT).show()
        // The toast is shown before finish, so it remains visible after the activity closes.
        this.exitCheckout()
    }

    /*Invalid delivery address error*/
    override fun invalidDeliveryAddressError(error: String?) {
        // A null or empty message falls back to the resource text. For example, null or "" shows
        // delivery_invalid_address, while "Street missing" is shown as given.
        showErrorMessage(if (error.isNullOrEmpty()) getString(R.string.delivery_invalid_address) else error)
    }

    /*Delivery not available for address error*/
    override fun deliveryNotAvailableForAddressError(error: String?) {
        showErrorMessage(if (error.isNullOrEmpty()) getString(R.string.delivery_not_available) else error)
    }

    /*Displaying an error message*/
    override fun showErrorMessage(message: String) {
        // Uses LENGTH_LONG, unlike the fixed validation toasts, which use LENGTH_SHORT.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun showLoader(show: Boolean) {
        // The visibility of the progress overlay is derived from the flag through the
        // toViewVisibility extension.
        findViewById<RelativeLayout>(R.id.progressloader).visibility = show.toViewVisibility()
    }

    /*Unsubscribe before activity destroyed*/
    override fun onDestroy() {
        // clear disposes all step and payment subscriptions but keeps the containers reusable.
        // This is done before super.onDestroy, so no observer writes state into a destroyed
        // activity.
        subscription.clear()
        compositeSubscription.clear()

        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, which unregisters broadcastReceiver, so network monitoring is set up
        // again each time the activity becomes visible.
        initNetworkMonitor()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
    }

    override fun connected() {
        // The snackbar is dismissed and the reference is dropped, so the field is null again once
        // the connection returns.
        if (connectionSnackbar != null) {
            connectionSnackbar?.dismiss()
            connectionSnackbar = null;
        }
    }
}
