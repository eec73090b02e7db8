/*
 * Backs payment-method editing for an existing order, running each API call on an IO thread and
 * handing results to the view on the main thread. Loading first fetches the user profile, keeping
 * its loyalty card number for later payment changes, then decides which payment methods to offer.
 * A method change either passes a checkout URL to the view or closes it, and a payment session is
 * finalized afterwards. attachView must come first because view is lateinit, and every request is
 * held in one CompositeDisposable that detachView clears.
 */
package foodie.orderediting.payment

import android.content.Context

import com.lordalio.Foodie.R

import foodie.api.FoodieApiInterface
import foodie.apiresponses.foodieCheckout.Online
import foodie.apiresponses.foodieCheckout.OrderCheckoutResponse
import foodie.apiresponses.foodieCheckout.OrderStoreInfo
import foodie.apiresponses.foodieCheckout.PaymentMethods
import foodie.apiresponses.order.Order
import foodie.apiresponses.user.Profile
import foodie.apiresponses.user.UserResponse
import foodie.checkout.FoodieDeliveryMethod
import foodie.checkout.FoodiePaymentOptions
import foodie.util.RetryWithDelayObservable

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class EditPaymentMethodViewModel constructor(val context: Context, val foodieApi: FoodieApiInterface) : EditPaymentMethodInterface.ViewModel {
    lateinit var view: EditPaymentMethodInterface.View
    /**
     * clear() rather than dispose() keeps the container usable, so the same instance can be
     * attached and loaded again.
     */
    private var subscription = CompositeDisposable()
    /**
     * Stays null if the profile request fails or answers with a non-200 status, and the loyalty
     * card number sent with a payment change is then null.
     */
    private var profile: Profile? = null

    override fun attachView(view: EditPaymentMethodInterface.View) {
        this.view = view
    }

    override fun detachView() {
        subscription.clear()
    }

    override fun load(order: Order) {
        view.showLoadingIndicator()
        subscription.add(foodieApi.userProfile
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({ response: UserResponse ->
                    if (response.status == 200) {
                        profile = response.message.profile
                    }
                    // Payment options are requested once the profile call settles, whether it
                    // succeeded or failed, so a missing profile does not block the screen.
                    getPaymentsOptions(order)
                }, {
                    getPaymentsOptions(order)
                }))
    }

    override fun changeOrderPaymentMethod(order: Order, paymentType: FoodiePaymentOptions) {
        view.showLoadingIndicator()
        // A success URL is sent only for online payment; other types pass null.
        val successUrl: String? = if (paymentType == FoodiePaymentOptions.ONLINE) "https://www.shop.example" else null

        subscription.add(foodieApi.changeOrderPaymentMethod(order, paymentType.id, successUrl, profile?.loyaltyCardNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({ response: OrderCheckoutResponse ->
                    view.hideLoadingIndicator()
                    if (response.message?.error != null) {
                        view.showError(response.message.error)
                    } else {
                        // A returned checkout URL means payment continues in the payment view;
                        // without one the view simply closes with the default refresh.
                        val url = response.message!!.checkoutUrl
                        if (url != null) {
                            view.showPaymentView(url)
                        } else {
                            view.closeView()
                        }
                    }
                }, {
                    view.hideLoadingIndicator()
                    view.showError("")
                }))
    }

    override fun finalizeOrder(paymentSessionId: String) {
        subscription.add(foodieApi.finalizeOrder(paymentSessionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.closeView()
                }))
    }

    /**
     * Sends the same finalize request as finalizeOrder but closes the view with refreshRequired
     * false.
     */
    override fun finalizeOrderWithError(paymentSessionId: String) {
        subscription.add(foodieApi.finalizeOrder(paymentSessionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.closeView(false)
                }))
    }

    override fun isSlotMoreThanSevenDaysInFuture(order: Order): Boolean {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale("fi", "Fi"))
        val deliveryDate = format.parse(order.deliveryDate)
        val diff = deliveryDate.time - Date(System.currentTimeMillis()).time
        // The date parses to midnight in the default time zone and convert truncates to whole
        // days, so a delivery seven calendar days ahead checked at 10:00 differs by 6 days 14
        // hours, converts to 6 and returns false, while the same check at 00:00 returns true.
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) >= 7
    }

    override fun getPaymentTypeImage(name: String): Int {
        return when {
            // Matching is case-insensitive and the first match wins, so electron is tested before
            // visa: a name like Visa Electron contains both and gets the electron image.
            name.contains("electron", true) -> R.drawable.visa_electron
            name.contains("visa", true) -> R.drawable.visa
            name.contains("mastercard", true) -> R.drawable.mastercard
            name.contains("amex", true) -> R.drawable.amex_card
            name.contains("diner", true) -> R.drawable.diners_card
            else -> R.drawable.bankcard
        }
    }

    override fun getPaymentTypeImage(type: Int): Int {
        // Any value other than 1, 2 and -1 falls through to the coins image.
        return when (type) {
            1 -> R.drawable.loyaltycard
            2 -> R.drawable.bankcard
            -1 -> R.drawable.ic_payment_invoice
            else -> R.drawable.coins
        }
    }

    override fun getPaymentTypeString(paymentMethod: Online, invoiceNumber: String?): String? {
        // Type -1 yields the invoice label followed by the invoice number; unlisted types fall
        // back to the method's own name.
        return when (paymentMethod.type) {
            -1 -> "${context.getString(R.string.invoice_number)}: $invoiceNumber"
            1 -> context.getString(R.string.payment_debitcard)
            2 -> context.getString(R.string.payment_creditcard)
            else -> paymentMethod.name
        }
    }

    private fun getPaymentsOptions(order: Order) {
        // Invoiced orders only offer the invoice payment method
        if (order.invoiceNumber != null && order.invoiceNumber.isNotEmpty()) {
            // No request is made here, so the loading indicator is hidden at once and the view
            // receives only this single online entry.
            val methods = PaymentMethods(emptyList(), emptyList(), listOf(Online(0, -1, "invoice", 0)))
            view.hideLoadingIndicator()
            view.onPaymentOptionsReceived(methods)
        } else {
            subscription.add(foodieApi.getOrderStoreInfo(order.storeGuid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retryWhen(RetryWithDelayObservable(3, 3000))
                    .subscribe({ response: OrderStoreInfo ->
                        view.hideLoadingIndicator()
                        // A non-200 status only hides the loading indicator; the view receives
                        // neither options nor an error.
                        if (response.status == 200) {
                            // Any delivery type other than DELIVERY uses the methods of the pickup
                            // location whose storeGuid matches the order, and shows an error when
                            // none matches; DELIVERY uses the store-wide methods.
                            if (order.deliverySlot.deliveryType != FoodieDeliveryMethod.DELIVERY.id) {
                                val store = response.message!!.store_info.pickupLocations.find { pickupStore ->
                                    pickupStore.storeGuid == order.storeGuid
                                }
                                if (store == null) {
                                    view.showError("")
                                    return@subscribe
                                }
                                view.onPaymentOptionsReceived(store.paymentMethods)
                            } else {
                                view.onPaymentOptionsReceived(response.message!!.store_info.paymentMethods)
                            }
                        }
                    }, {
                        view.hideLoadingIndicator()
                        view.showError("")
                    }))
        }
    }
}
