/*
 * Drives the order summary screen. start shows loyalty data, listens on RxBus for cart updates and
 * loads the user's addresses, and the matching address then decides which payment methods appear.
 * The network methods call FoodieApiInterface on the io scheduler, observe on the main thread and
 * pass errors through retryWhen with RetryWithDelayObservable before reporting to the attached
 * View. Every subscription goes into one CompositeDisposable that detachView clears. The remaining
 * methods are helpers that map slots, items and payment types to booleans, drawables and strings.
 */
package foodie.checkout.orderSummary

import android.content.Context
import com.lordalio.Foodie.R
import foodie.api.FoodieApiInterface
import foodie.apiresponses.cart.CartResponse
import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.foodieCheckout.CheckDiscountCodeResponse
import foodie.apiresponses.foodieCheckout.FoodieOrderPricePayload
import foodie.apiresponses.foodieCheckout.FoodieOrderPriceResponse
import foodie.apiresponses.foodieCheckout.Online
import foodie.apiresponses.foodieCheckout.PaymentMethods
import foodie.apiresponses.foodieCheckout.StorePaymentMethodFeesResponse
import foodie.apiresponses.user.DeliveryAddress
import foodie.apiresponses.user.Profile
import foodie.apiresponses.user.UserDeliveryAddressesResponse
import foodie.cart.CartDataUtil
import foodie.cart.CartUtil
import foodie.checkout.CheckoutSlot
import foodie.checkout.FoodieCheckoutState
import foodie.checkout.FoodieDeliveryMethod
import foodie.checkout.orderSummary.OrderSummaryInterface.View
import foodie.profile.ProfileDataUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.RxBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class OrderSummaryViewModel(val context: Context, private val foodieApiUtil: FoodieApiInterface) : OrderSummaryInterface.ViewModel {


    /**
     * Set by attachView; any method that reaches view before then throws
     * UninitializedPropertyAccessException, so attachView must precede start and the request
     * methods.
     */
    lateinit var view: View

    /**
     * Holds every Rx subscription made here; clear disposes them but, unlike dispose, leaves the
     * container usable for a later attach.
     */
    private val subscription: CompositeDisposable = CompositeDisposable()

    /**
     * Created on first use from context; checkAllCartItems reads the cached cart from it and
     * writes the updated cart back.
     */
    val cartDataUtil by lazy { CartDataUtil(context) }
    val profileDataUtil by lazy { ProfileDataUtil(context) }

    override fun attachView(view: View) {
        this.view = view
    }

    override fun detachView() {
        // Stops pending responses and the RxBus listener from calling into a view that is going
        // away; the view reference itself stays set.
        subscription.clear()
    }

    override fun start(state: FoodieCheckoutState) {

        checkIfLoyalCustomer(state)

        // Receives the cart that checkAllCartItems publishes and redraws the item list on the main
        // thread; it stays active until detachView.
        subscription.add(
                RxBus.listen(CartResponse::class.java)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            view.showShoppingItems(it.message.shoppingList.shoppingListItems)
                        })

        view.showLoader(true)
        // addressId must be non-null or !! throws before any request starts; the loader stays on
        // until one of the two callbacks runs.
        getUserAddresses(state.addressId!!, {
            view.showLoader(false)
            if (it.isNotEmpty()) {
                // Only the address whose id equals state.addressId is used, and the first match
                // drives both payment methods and the shown address. For example, ids 4 and 7 with
                // addressId 7 picks the second entry, while addressId 9 shows the no_stores_found
                // message.
                val list = it.filter { it.id == state.addressId }
                if (list.isNotEmpty()) {
                    initializeAvailablePaymentMethods(state, list[0])
                    view.showUserAddress(list[0])
                } else {
                    view.showError(context.getString(R.string.no_stores_found))
                }
            } else {
                // An empty address list gets its own slots_no_address message rather than the
                // no-match one.
                view.showError(context.getString(R.string.slots_no_address))
            }
        }, {
            view.showLoader(false)
            view.showError(it)
        })
    }

    override fun initializeAvailablePaymentMethods(checkoutState: FoodieCheckoutState, deliveryAddress: DeliveryAddress) {

        // A non-empty invoice number overrides everything else: the view gets a single invoice
        // entry and the store or pickup methods are ignored.
        if (!deliveryAddress.invoiceNumber.isNullOrEmpty()) {
            val paymentMethods = PaymentMethods(emptyList(), emptyList(),
                    listOf(Online(0, -1, "invoice", 0)))
            view.showPaymentMethods(paymentMethods, deliveryAddress)
        } else {
            if (checkoutState.deliveryType == FoodieDeliveryMethod.DELIVERY.id) {
                // Delivery orders take the store's methods and need storeInfo to be set, otherwise
                // !! throws.
                view.showPaymentMethods(checkoutState.storeInfo!!.paymentMethods, deliveryAddress)
            } else {
                // Any other delivery type uses the pickup location's methods; if the location or
                // its methods are null, no payment methods are pushed to the view.
                checkoutState.pickupLocation?.let { pickupLocation ->
                    pickupLocation.paymentMethods?.let { view.showPaymentMethods(it, deliveryAddress) }
                }
            }
        }
    }

    override fun checkIfLoyalCustomer(checkoutState: FoodieCheckoutState) {
        // Only a positive result reaches the view; for a non-loyal profile neither the card number
        // nor the flag is set.
        val isLoyalCustomer = isLoyal(checkoutState.profile)
        if (isLoyalCustomer) {
            view.setCustomerLoyaltyCardNumber(getLoyaltyCardNumber(checkoutState.profile))
            view.setCustomerLoyaltyFlag(isLoyalCustomer)
        }
    }

    private fun isLoyal(profile: Profile): Boolean {
        if (profile.loyalties == null) return false
        // Matches the fixed retail chain name case-insensitively; a null loyalties list returns
        // false before the safe call runs.
        return profile.loyalties?.any { it.loyalty.retailChain.equals("S-Etukortti", true) }!!
    }

    private fun getLoyaltyCardNumber(profile: Profile): String? {
        // Uses the same chain filter as isLoyal and returns the card id of the first match, or
        // null when loyalties is null or nothing matches.
        return profile.loyalties
                ?.filter { it.loyalty.retailChain.equals("S-Etukortti", true) }
                ?.map { it.loyalty.cardId }
                ?.firstOrNull()
    }

    override fun getOrderPrice(checkoutState: FoodieCheckoutState) {

        // checkoutState.delivery must be set; its id is the first payload field and !! throws
        // otherwise.
        view.showLoader(true)

        //just provide checkout state data
        val payload = FoodieOrderPricePayload(checkoutState.delivery!!.id,
                checkoutState.storeGuid,
                checkoutState.paymentOnline,
                checkoutState.bonusCard,
                checkoutState.discountCode,
                checkoutState.deliverySlot)

        // A non-200 status only hides the loader, and errors are handled the same way, so the view
        // gets neither a price breakdown nor an error message.
        subscription.add(foodieApiUtil.getOrderPrice(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({ response: FoodieOrderPriceResponse ->
                    view.showLoader(false)
                    if (response.status == 200) {
                        view.showPriceBreakdownView(response.message)
                    }
                }, {
                    view.showLoader(false)
                })
        )
    }

    override fun getAreAllItemsReplaceable(shoppingItems: List<ShoppingItem>): Boolean {
        // all returns true for an empty list, so an empty cart counts as fully replaceable.
        return shoppingItems.all { it.allowReplace }
    }

    override fun checkOrderDiscountCode(deliveryId: Int, discountCode: String) {
        view.showLoader(true)
        subscription.add(foodieApiUtil.checkOrderDiscountCode(deliveryId, discountCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({ response: CheckDiscountCodeResponse ->
                    view.showLoader(false)
                    // Only status 200 accepts the code, and the view stores the code that was
                    // sent, not a value from the response; any other status and any error both
                    // mark it invalid.
                    if (response.status == 200) {
                        view.setDiscountCode(discountCode)
                    } else {
                        view.setInvalidDiscountCode()
                    }
                }, {
                    view.showLoader(false)
                    view.setInvalidDiscountCode()
                }))
    }

    /**
     * Leaves loader handling and address filtering to the caller; both callbacks run on the main
     * thread because of observeOn.
     */
    override fun getUserAddresses(addressId: Int, onSuccess: (List<DeliveryAddress>) -> Unit, onError: (String) -> Unit) {
        subscription.add(foodieApiUtil
                .getUserDeliveryAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({ response: UserDeliveryAddressesResponse ->
                    if (response.status == 200) {
                        onSuccess(response.message.addresses)
                    } else {
                        onError(response.message.error)
                    }
                }, {
                    // Falls back to toString when the Throwable has no message, so onError always
                    // receives a non-null string.
                    onError(it.message ?: it.toString())
                })
        )
    }

    override fun checkAllCartItems(isChecked: Boolean) {
        // Reads the cart through cartDataUtil and acts only when isChecked is true; unchecking
        // changes nothing.
        subscription.add(cartDataUtil.cartResponse
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { response: CartResponse ->
                    if (isChecked) {
                        response.message.shoppingList.shoppingListItems.map { it.allowReplace = true } // never set this false after manual selection
                        // The order of steps is: save locally, then pass the cart to CartUtil,
                        // then publish on RxBus so the listener set up in start redraws the items.
                        cartDataUtil.saveCartResponse(response)
                        CartUtil.updateAllowReplaceMulti(context, response)
                        RxBus.publish(response)
                    }
                })
    }

    /**
     *
     * This is used to check whether the delivery/ pick up date selected by client is more than one week in the futre.
     *
     */

    override fun isSlotMoreThanSevenDaysInFuture(slot: CheckoutSlot): Boolean {
        // The pattern needs a numeric zone offset after the time; a startTime in any other shape
        // makes parse throw ParseException.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale("fi", "Fi"))

        val selectedDate = sdf.parse(slot.startTime)
        val currentDate = Date(System.currentTimeMillis())

        val differenceInMillisecond = selectedDate.time - currentDate.time
        // convert truncates toward zero. A slot 6 days 23 hours ahead gives 6 and returns false,
        // exactly 7 days gives true, and a past slot gives zero or less.
        val differenceInDays = TimeUnit.DAYS.convert(differenceInMillisecond, TimeUnit.MILLISECONDS)
        return  differenceInDays >= 7
    }

    override fun getStorePaymentMethodFees(storeGuid: String) {

        view.showLoader(true)

        subscription.add(
                foodieApiUtil.getStorePaymentMethodFees(storeGuid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retryWhen(RetryWithDelayObservable(3, 3000))
                        .subscribe({ response: StorePaymentMethodFeesResponse ->
                            view.showLoader(false)
                            // Non-200 responses show the server's error text; transport errors
                            // show the Throwable message or its toString.
                            if (response.status == 200) {
                                view.setPaymentMethodFees(response)
                            } else {
                                view.showError(response.message.error)
                            }
                        }, {
                            view.showLoader(false)
                            view.showError(it.message ?: it.toString())
                        }))
    }

    override fun getPaymentTypeImage(name: String): Int {

        return when {
            // Order matters: a name containing both electron and visa must match electron first,
            // or it would get the plain visa icon. Unmatched names fall back to the bankcard icon.
            name.contains("electron", true) -> R.drawable.visa_electron
            name.contains("visa", true) -> R.drawable.visa
            name.contains("mastercard", true) -> R.drawable.mastercard
            name.contains("amex", true) -> R.drawable.amex_card
            name.contains("diner", true) -> R.drawable.diners_card
            else -> R.drawable.bankcard
        }
    }

    override fun getPaymentTypeImage(type: Int): Int {
        // Any type other than 2, 1 or -1 falls back to the coins icon.
        return when (type) {
            2 -> R.drawable.bankcard
            1 -> R.drawable.loyaltycard
            -1 -> R.drawable.ic_payment_invoice
            else -> R.drawable.coins
        }
    }
    /**
     * Return the payment title to be shown in inclusion with  PaymentTypeImage
     */
    override fun getPaymentTypeString(paymentMethod: Online, deliveryAddress: DeliveryAddress): String {
        // Types 2, 1 and -1 get localized titles, with -1 appending the address's invoice number;
        // any other type shows the method's own name.
        return when(paymentMethod.type){
            2 -> context.getString(R.string.payment_creditcard)
            1 -> context.getString(R.string.payment_debitcard)
            -1 -> context.getString(R.string.invoice_number)+": "+deliveryAddress.invoiceNumber
            else -> paymentMethod.name
        }
    }
}
