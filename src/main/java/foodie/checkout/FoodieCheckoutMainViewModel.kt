/*
 * Drives a multi-page checkout wizard: handleNavigationNext validates the page recorded in a
 * shared, mutable FoodieCheckoutState and either shows an error or starts the API calls that lead
 * to the next page, and handleNavigationPrevious walks back through the pages. Home delivery runs
 * address check, address save, store selection, store info, new order, availability check, slot
 * selection, order summary and order submission. Click and collect runs pickup location, contact
 * info, address save, new order and then the same tail. Pages change only inside the Rx success
 * callbacks, on the main thread, by updating the state and the view. attachView must run before
 * any other call, and every request is tracked in one CompositeDisposable that detachView clears.
 */
package foodie.checkout

import android.content.Context

import com.lordalio.Foodie.R

import foodie.api.FoodieApiInterface
import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.foodieCheckout.FoodieOrderCheckoutPayload
import foodie.apiresponses.foodieCheckout.FoodieOrderPayload
import foodie.apiresponses.user.Profile
import foodie.cart.CartUtil
import foodie.slots.reservation.DeliveryType
import foodie.slots.reservation.slots.SlotReservation
import foodie.stores.PlaceDataUtil
import foodie.util.FoodieApiDataUtil
import foodie.util.FoodieApiUtil
import foodie.util.OrdersDataUtil
import foodie.util.PlaceUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.SharedPrefsUtil
import foodie.util.reservation.ReservationUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

class FoodieCheckoutMainViewModel(
    val context: Context,
    private val foodieApi: FoodieApiInterface,
    private val reservationUtil: ReservationUtil,
    private val sharedPrefsUtil: SharedPrefsUtil
) : FoodieCheckoutMainInterface.ViewModel {

    /**
     * Set only by attachView; any method that touches the view before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view : FoodieCheckoutMainInterface.View
    /**
     * Holds every Rx request started here. detachView calls clear(), which disposes pending
     * callbacks but leaves the container usable for later requests.
     */
    private val subscription = CompositeDisposable()

    /**
     * Built on first use, which is the first home-delivery address save.
     */
    private val apiDataUtil: FoodieApiDataUtil by lazy { FoodieApiDataUtil(context) }
    private val placeUtil = PlaceUtil(context)
    private val placeDataUtil = PlaceDataUtil(context)

    /**
     * Counts pause(true) calls not yet matched by pause(false). The next button is re-enabled only
     * when it returns to zero; for example, two item switches raise it 0→1→2, and only the second
     * completion brings it back to 0.
     */
    private var syncInProcess = 0

    /**
     * Each branch either reports a validation error or moves forward. Forward steps that need the
     * server change currentPage later, in their callbacks, so the state still shows the old page
     * while a request is running.
     */
    override fun handleNavigationNext(state: FoodieCheckoutState) {
        when {
            state.currentPage == CheckoutPage.SELECT_DELIVERY_METHOD -> {
                // A deliveryType that is non-null but matches neither method id falls through both
                // cases and does nothing.
                if (state.deliveryType == null) {
                    view.noDeliveryMethodSelectedError()
                } else when (state.deliveryType) {
                    FoodieDeliveryMethod.DELIVERY.id -> {
                        state.currentPage = CheckoutPage.DELIVERY_ADDRESS_SELECTION
                        view.updateState(state)
                        view.clearViews()
                        view.showAddressSelection()
                    }
                    FoodieDeliveryMethod.CLICK_AND_COLLECT.id -> {
                        state.currentPage = CheckoutPage.CLICK_AND_COLLECT_LOCATIONS
                        view.updateState(state)
                        view.clearViews()
                        view.showClickAndCollectLocations()
                    }
                }
            }
            state.currentPage == CheckoutPage.CLICK_AND_COLLECT_LOCATIONS -> {
                if (state.pickupLocation == null) {
                    view.noPickupLocationSelectedError()
                }else{
                    state.currentPage = CheckoutPage.CONTACT_INFO
                    view.updateState(state)
                    view.clearViews()
                    view.showContactInfo()
                }
            }
            state.currentPage == CheckoutPage.CONTACT_INFO ->{
                // Click and collect needs only name, email and phone; street, zip and city are not
                // checked on this page.
                if (state.address == null || state.address!!.name.isEmpty() || state.address!!.email.isEmpty() || state.address!!.phone.isEmpty()){
                    view.contactInfoError()
                }else{
                    addDeliveryAddress(state)
                }
            }
            state.currentPage == CheckoutPage.SLOT_SELECTION ->{
                if (state.pickupSlot == null){
                    view.slotNotSelectedError()
                }else{
                    selectDeliverySlot(state)
                }
            }
            state.currentPage == CheckoutPage.DELIVERY_ADDRESS_SELECTION -> {
                // Home delivery needs name, street, zip, city, phone and email to be non-empty;
                // partBuilding may be empty.
                if (state.address == null || state.address!!.name.isEmpty() || state.address!!.partStreet.isEmpty() || state.address!!.zip.isEmpty()
                    || state.address!!.city.isEmpty() || state.address!!.phone.isEmpty() || state.address!!.email.isEmpty()
                ) {
                    view.contactInfoError()
                } else {
                    checkAddress(state)
                }
            }
            state.currentPage == CheckoutPage.STORE_SELECTION ->{
                if (state.storeGuid == null){
                    view.noStoreSelectedError()
                }
                else{
                    // Both paths first fetch store info into the state. If the selected place
                    // differs from the chosen store, the store is switched before the order is
                    // created; otherwise the order is created directly.
                    if (placeDataUtil.selectedPlace?.uuid != state.storeGuid){
                        getDeliveryStoreInfo(state,this::changeStoreAndCreateNewOrder)
                    }
                    else {
                        getDeliveryStoreInfo(state, this::newOrder)
                    }
                }
            }
            state.currentPage == CheckoutPage.NOT_AVAILABLE_PRODUCTS ->{
                //switch
                if (state.notAvailableProducts != null && state.notAvailableProducts!!.isNotEmpty()){
                    view.showProductNotAvailableWarning()
                }
                //no switch
                else {
                    resetView()
                    checkAvailability(state)
                }
            }
            state.currentPage == CheckoutPage.ORDER_SUMMARY ->{
                orderCheckout(state)
            }
        }
    }

    /**
     * Requires delivery and pickupSlot, each with an id. The server must answer 200 and echo the
     * same slot id: selecting slot 17 and getting 17 back opens the summary, while getting 18 ends
     * checkout with an error.
     */
    private fun selectDeliverySlot(state: FoodieCheckoutState){
        view.showLoader(true)
        subscription.add(foodieApi.selectDeliverySlot(state.delivery!!.id!!,state.pickupSlot!!.id!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.showLoader(false)
                if (it.status == 200 && it!!.message!!.delivery!!.slotId == state.pickupSlot!!.id) {
                    moveToOrderSummary(state)
                }else{
                    view.errorAndFinish()
                }
            }, {
                view.showLoader(false)
                view.errorAndFinish()
            }))
    }

    /**
     * Also called directly after the contact address is saved, so it checks the store again
     * itself. Place uuids have their hyphens removed before comparison, so "ab-cd" matches a
     * storeGuid of "abcd". The first match is used, and no match ends checkout with an error.
     */
    override fun changeStoreAndCreateNewOrder(state: FoodieCheckoutState) {
        if (placeDataUtil.selectedPlace?.uuid != state.storeGuid){
            subscription.add(placeDataUtil.places
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val filteredStores = it.filter{ store -> store.uuid!!.replace("-","") == state.storeGuid}
                    if (filteredStores.isEmpty()){
                        view.errorAndFinish()
                    }
                    else{
                        placeUtil.changeStore(filteredStores[0])
                        newOrder(state)
                    }
                }, { view.errorAndFinish() }))
        }else{
            newOrder(state)
        }
    }

    /**
     * completion runs only on status 200, after storeInfo is stored. A non-200 reply or an error
     * only hides the loader, leaving the user on the store selection page.
     */
    private fun getDeliveryStoreInfo(state: FoodieCheckoutState, completion:(state: FoodieCheckoutState) -> Unit){
        view.showLoader(true)
        subscription.add(foodieApi.getOrderStoreInfo(state.storeGuid!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe({
                view.showLoader(false)
                if (it.status == 200) {
                    state.storeInfo = it.message!!.store_info
                    completion(state)
                }
            }, { view.showLoader(false) }))
    }

    /**
     * Every moveTo method follows the same order: set currentPage, push the state to the view,
     * clear the old views, then show the target page.
     */
    override fun moveToOrderSummary(state: FoodieCheckoutState) {
        state.currentPage = CheckoutPage.ORDER_SUMMARY
        view.updateState(state)
        view.clearViews()
        view.showOrderSummaryView()
    }

    override fun moveToStoreSelectionView(state: FoodieCheckoutState) {
        state.currentPage = CheckoutPage.STORE_SELECTION
        view.updateState(state)
        view.clearViews()
        view.showStoreSelectionView()
    }

    override fun moveToNotAvailableProductsView(state: FoodieCheckoutState) {
        state.currentPage = CheckoutPage.NOT_AVAILABLE_PRODUCTS
        view.updateState(state)
        view.clearViews()
        view.showProductNotAvailableView()
    }

    override fun moveToSlotSelectionView(state: FoodieCheckoutState) {
        state.currentPage = CheckoutPage.SLOT_SELECTION
        view.updateState(state)
        view.clearViews()
        view.showSlotSelection()
    }

    override fun moveToPaymentView(state: FoodieCheckoutState) {
        state.currentPage = CheckoutPage.ORDER_PAYMENT
        view.updateState(state)
        view.clearViews()
        view.showOnlinePayment()
    }

    /**
     * For click and collect, the pickup location guid is remembered; it can be null if no location
     * was set. The order list cache is refreshed in the background while the thank-you page is
     * shown.
     */
    override fun moveToThankYouPage(state: FoodieCheckoutState) {
        if (state.deliveryType == FoodieDeliveryMethod.CLICK_AND_COLLECT.id){
            placeDataUtil.lastPickupLocationGuid = state.pickupLocation?.guid
        }
        state.currentPage = CheckoutPage.THANK_YOU_PAGE
        view.updateState(state)
        view.clearViews()

        refreshCachedOrderList()
        view.showThankYouPage()
    }

    override fun enableNextButton(checked: Boolean) {
        if (checked) {
            view.enableNextButton()
        }
        else {
            view.disableNextButton()
        }

    }

    /**
     * Outcomes are chosen by status. 200 with deliveryAvailable explicitly false shows a
     * not-available error, while 200 with true or null saves the address. 404 marks the address as
     * invalid, 300 shows the suggestions, and any other status shows the server's error text.
     */
    override fun checkAddress(state: FoodieCheckoutState) {
        val checkAddressRequest = state.address!!
        view.showLoader(true)
        subscription.add(foodieApi.checkOrderAddress(checkAddressRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe({
                view.showLoader(false)
                when (it.status) {
                    200 -> {
                        if (it.message!!.deliveryAvailable == false){
                            view.deliveryNotAvailableForAddressError(it.message!!.error)
                        } else {
                            addHomeDeliveryAddress(state)
                        }
                    }
                    404 -> {
                        view.invalidDeliveryAddressError(it.message!!.error)
                    }
                    300 -> {
                        view.showAddressSuggestionsView(it.message!!.suggestions)
                    }
                    else -> {
                        view.showErrorMessage(it.message!!.error!!)
                    }
                }
            }, {
                view.showLoader(false)
                view.showErrorMessage(context.getString(R.string.error_perform_action))
            }))
    }

    /**
     * On success, the server id of the saved address is kept in state.addressId, which newOrder
     * later requires, and the flow moves to store selection.
     */
    override fun addHomeDeliveryAddress(state: FoodieCheckoutState){
        val checkAddressRequest = state.address!!
        view.showLoader(true)
        subscription.add(foodieApi.addUserDeliveryAddresses(apiDataUtil.getAddHomeDeliveryAddressParams(checkAddressRequest,state.profile))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe({
                view.showLoader(false)
                if(it.status == 200){
                    state.addressId = it.message!!.addedAddressSummary!!.id
                    moveToStoreSelectionView(state)
                }else{
                    view.showErrorMessage(it.message!!.error)
                }
            }, {
                view.showLoader(false)
                view.showErrorMessage(context.getString(R.string.error_perform_action))
            }))
    }

    /**
     * Used for the click-and-collect contact page. No loader is shown during this call; the loader
     * is switched on only after a successful save, before the store check and order creation, and
     * any failure shows the contact info error.
     */
    override fun addDeliveryAddress(state: FoodieCheckoutState) {
        val addAddressParams = createAddressJson(state)
        subscription.add(foodieApi.addUserDeliveryAddresses(addAddressParams)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe({
                if (it.status == 200) {
                    view.showLoader(true)
                    state.addressId = it.message!!.addedAddressSummary!!.id
                    changeStoreAndCreateNewOrder(state)
                } else {
                    view.contactInfoError()
                }
            }, { view.contactInfoError() }))
    }

    /**
     * Builds {"message": {"address": {...}, "check_availability": false, "store_guid": ...}}. If
     * storeGuid is null, org.json's put with a null value leaves store_guid out of the object.
     */
    override fun createAddressJson(state: FoodieCheckoutState): JSONObject {
        val address = state.address!!
        val storeGuid = state.storeGuid
        val mainObject = JSONObject()
        val messageObject = JSONObject()
        val addressObject = JSONObject()
        addressObject.put("name", address.name)
        addressObject.put("phone", address.phone)
        addressObject.put("email", address.email)
        addressObject.put("zip", address.zip)
        addressObject.put("city", address.city)
        addressObject.put("part_street", address.partStreet)
        addressObject.put("part_building", address.partBuilding)
        addressObject.put("company_customer", state.profile.isBusinessUser)
        // Business users get payment_method 0 unless a billing contract number exists. For
        // example, contract number "X" sets invoice_number "X" and overrides payment_method to 1.
        // Non-business users get no payment_method key.
        if (state.profile.isBusinessUser) {
            addressObject.put("payment_method", 0)
            state.profile.business?.billingContractNumber?.let {
                addressObject.put("invoice_number", it)
                addressObject.put("payment_method", 1)
            }
            state.profile.business?.businessId?.let { addressObject.put("business_id", it) }
            state.profile.business?.companyName?.let { addressObject.put("company_name", it) }
        }
        messageObject.put("address", addressObject)
        messageObject.put("check_availability", false)
        messageObject.put("store_guid", storeGuid)
        mainObject.put("message",messageObject)
        return mainObject
    }

    /**
     * addressId, deliveryType and storeGuid must already be set, or the !! throws before any
     * request is sent. pickupLocationId stays null for home delivery.
     */
    override fun newOrder(state: FoodieCheckoutState) {
        view.showLoader(true)
        subscription.add(foodieApi.newOrder(FoodieOrderPayload(address = state.addressId!!,
            deliveryType = state.deliveryType!!, storeGuid = state.storeGuid!!, pickupLocationId = state.pickupLocation?.id))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe({
                if (it.status == 200) {
                    // The returned delivery is kept, because its id is used for the availability
                    // check, slot selection and order submission.
                    state.delivery = it.message?.delivery
                    checkAvailability(state)
                }else{
                    view.errorAndFinish()
                }
            }, { view.errorAndFinish() }))
    }

    /**
     * An item counts as available only when it has an entry whose inSelection is true; a present
     * entry with a null inSelection throws.
     */
    private fun inSelectionCheck(shoppingItem: ShoppingItem): Boolean{
        return shoppingItem.entry != null && shoppingItem.entry!!.inSelection!!
    }

    /**
     * The payload is built from the state at the moment of the call. On 200, vendorId and the
     * delivery's dtsUniqueId are copied back into the state. A non-blank checkoutUrl leads to
     * online payment. A blank or missing URL completes the order: the order list is flagged for
     * refresh, the reservation is cancelled and the thank-you page is shown.
     */
    override fun orderCheckout(state: FoodieCheckoutState) {
        view.showLoader(true)
        subscription.add(foodieApi.sendOrderForProcessing(FoodieOrderCheckoutPayload(state.delivery!!.id!!,
            state.driverMessage,state.collectorMessage, state.bonusCard,
            state.loyaltyCustomerId, state.paymentOnline, state.paymentMethod,
            state.redirectUrl, state.discountCode, state.reservation))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe({
                view.showLoader(false)
                if (it.status == 200) {
                    state.vendorId = it.message!!.delivery!!.vendorId
                    state.delivery!!.dtsUniqueId = it.message!!.delivery!!.dtsUniqueId
                    val checkoutUrl = it.message!!.checkoutUrl
                    if (!checkoutUrl.isNullOrBlank()){
                        state.checkoutUrl = checkoutUrl
                        state.vendorId = it.message!!.delivery!!.vendorId
                        moveToPaymentView(state)
                    }
                    else{
                        sharedPrefsUtil.refreshOrderList = true
                        reservationUtil.cancel()
                        moveToThankYouPage(state)
                    }
                } else {
                    view.showErrorMessage(it.message!!.error!!)
                }
            }, {
                view.showLoader(false)
                view.showErrorMessage(context.getString(R.string.error_perform_action))
            }))
    }

    /**
     * When a reservation exists, the first data page is the entry point set by start, so going
     * back from it exits checkout instead of showing delivery method selection.
     */
    override fun handleNavigationPrevious(state: FoodieCheckoutState){
        when{
            state.currentPage == CheckoutPage.SELECT_DELIVERY_METHOD ->{
                view.exitCheckout()
            }
            // Going back to method selection clears pickupLocation and storeGuid, so a new method
            // starts without a leftover store or location.
            state.currentPage == CheckoutPage.CLICK_AND_COLLECT_LOCATIONS || state.currentPage == CheckoutPage.DELIVERY_ADDRESS_SELECTION ->{
                if (state.reservation == null){
                    state.currentPage = CheckoutPage.SELECT_DELIVERY_METHOD
                    state.pickupLocation = null
                    state.storeGuid = null
                    view.updateState(state)
                    view.clearViews()
                    view.showDeliveryMethodView()
                }
                else{
                    view.exitCheckout()
                }
            }
            state.currentPage == CheckoutPage.CONTACT_INFO ->{
                if (state.reservation == null){
                    state.currentPage = CheckoutPage.CLICK_AND_COLLECT_LOCATIONS
                    view.updateState(state)
                    view.clearViews()
                    view.showClickAndCollectLocations()
                }
                else{
                    view.exitCheckout()
                }
            }
            state.currentPage == CheckoutPage.STORE_SELECTION ->{
                state.currentPage = CheckoutPage.DELIVERY_ADDRESS_SELECTION
                state.storeGuid = null
                view.updateState(state)
                view.clearViews()
                view.showAddressSelection()
            }
            // Both slot fields are cleared. Click and collect returns to contact info, and any
            // other type, including null, returns to store selection.
            state.currentPage == CheckoutPage.SLOT_SELECTION ->{
                state.pickupSlot = null
                state.deliverySlot = null
                if (state.deliveryType == null || state.deliveryType != FoodieDeliveryMethod.CLICK_AND_COLLECT.id){
                    state.currentPage = CheckoutPage.STORE_SELECTION
                    view.updateState(state)
                    view.clearViews()
                    view.showStoreSelectionView()
                }
                else{
                    state.currentPage = CheckoutPage.CONTACT_INFO
                    view.updateState(state)
                    view.clearViews()
                    view.showContactInfo()
                }
            }
            state.currentPage == CheckoutPage.NOT_AVAILABLE_PRODUCTS ->{
                if (state.deliveryType == null || state.deliveryType != FoodieDeliveryMethod.CLICK_AND_COLLECT.id){
                    state.currentPage = CheckoutPage.STORE_SELECTION
                    view.updateState(state)
                    view.clearViews()
                    view.showStoreSelectionView()
                }
                else{
                    state.currentPage = CheckoutPage.CONTACT_INFO
                    view.updateState(state)
                    view.clearViews()
                    view.showContactInfo()
                }
            }
            // The chosen payment method is dropped and the next button re-enabled before returning
            // to slot selection.
            state.currentPage == CheckoutPage.ORDER_SUMMARY ->{
                state.paymentMethod = null
                view.enableNextButton()
                moveToSlotSelectionView(state)
            }
        }
        // This reads the page after the switch above. Only a state still on ORDER_SUMMARY gets the
        // checkout label; going back from the summary lands on slot selection and gets the next
        // label.
        if (state.currentPage == CheckoutPage.ORDER_SUMMARY)
            view.setNextButtonText(context.resources.getString(R.string.checkout))
        else
            view.setNextButtonText(context.resources.getString(R.string.checkout_next))
    }

    /**
     * The loader is hidden on both outcomes. done receives the profile only when the profile
     * request returns 200.
     */
    override fun initializePrerequisites(done: (profile: Profile) -> Unit) {
        view.showLoader(true)
        getUserProfile({
            view.showLoader(false)
            done(it) }, { view.showLoader(false);view.unableToLoadProfileError()})
    }

    /**
     * Without a reservation, the method view is shown and the state's currentPage is left as the
     * caller set it.
     */
    override fun start(checkoutState: FoodieCheckoutState) {
        val currentReservation = reservationUtil.reservation
        if (currentReservation == null){
            view.showDeliveryMethodView()
        }
        else{
            start(checkoutState, currentReservation)
        }
    }

    /**
     * A new FoodieApiUtil is created on each call. A non-200 status and a transport error both go
     * to onError.
     */
    private fun getUserProfile(onSuccess: (profile: Profile) -> Unit, onError: () -> Unit){
        subscription.add(FoodieApiUtil(context).userProfile
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe({
                if (it.status == 200 ) {
                    onSuccess(it.message!!.profile)
                } else {
                    onError()
                }
        }, { onError() }))
    }

    override fun attachView(view: FoodieCheckoutMainInterface.View){
        this.view = view
    }

    override fun detachView(){
        subscription.clear()
    }

    /**
     * The cached order list is replaced only when the reply exists and has status 200.
     */
    override fun refreshCachedOrderList(){
        subscription.add(foodieApi.processingOrderList
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe {
                if(it != null && it.status == 200){
                    OrdersDataUtil(context).orderListResponse = it
                }
        })
    }

    /**
     * Disabling happens on every pause, but enabling waits until all outstanding pauses are
     * released.
     */
    override fun pause(pause: Boolean){
        if (pause){
            syncInProcess += 1
            view.disableNextButton()
        }
        else{
            syncInProcess -= 1
            if(syncInProcess == 0){
                view.enableNextButton()
            }
        }
    }

    /**
     * The cart-refresh flag is set before leaving checkout.
     */
    override fun exit() {
        sharedPrefsUtil.refreshCart = true
        view.exitCheckout()
    }

    /**
     * There are three cases. No unavailable and no available items exits checkout. No unavailable
     * but some available items re-checks availability. Otherwise, the unavailable items are
     * removed from the cart first, and then the same exit-or-recheck choice is made. resetView
     * turns the loader on, and checkAvailability's callback turns it off.
     */
    override fun forceMoveToSlotSelectionView(state: FoodieCheckoutState){
        resetView()
        if (state.notAvailableProducts.isNullOrEmpty()){
            if (state.availableProducts.isNullOrEmpty()){
                exit()
            }else{
                checkAvailability(state)
            }
        }
        else{
            subscription.add(CartUtil.removeItems(context, state.notAvailableProducts!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    view.showLoader(false)
                    state.notAvailableProducts = null
                    if (state.availableProducts.isNullOrEmpty()){
                        exit()
                    }else{
                        resetView()
                        checkAvailability(state)
                    }
                })
        }
    }

    /**
     * The next button stays disabled until the switch request finishes, whether it succeeds or
     * fails. The state lists and the view are updated right away, without waiting for that result.
     */
    override fun switchUnavailableItem(originalItem: ShoppingItem, switchItem: ShoppingItem, state: FoodieCheckoutState) {
        pause(true)
        subscription.add(CartUtil.switchItem(context, originalItem.entry!!, switchItem.entry!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                pause(false)
            },{
                //error
                pause(false)
            }))

        state.notAvailableProducts?.remove(originalItem)
        state.availableProducts?.add(switchItem)

        view.updateState(state)
        view.updateProductNotAvailableView()
    }

    /**
     * Only items with a null userItem are considered, and they are split by inSelectionCheck. For
     * example, A in selection, B not in selection and C with a userItem give available [A] and
     * not-available [B], which opens the not-available view. If every item is available, slot
     * selection follows, unless both lists are empty, which exits checkout. A non-200 reply only
     * hides the loader.
     */
    private fun checkAvailability(state: FoodieCheckoutState){
        subscription.add(foodieApi.getOrderAvailability(state.delivery!!.id!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe({
                view.showLoader(false)
                if (it.status == 200) {
                    state.extraFees = it.message!!.extraFees
                    val shoppingList = it.message!!.shoppingList!!.shoppingListItems!!.filter { shoppingItem ->  shoppingItem.userItem == null}
                    state.availableProducts = shoppingList.filter { shoppingItem -> inSelectionCheck(shoppingItem)}.toMutableList()
                    if (shoppingList.any { shoppingItem -> !inSelectionCheck(shoppingItem) }){
                        state.notAvailableProducts = shoppingList.filter { shoppingItem -> !inSelectionCheck(shoppingItem)}.toMutableList()
                        moveToNotAvailableProductsView(state)
                    }
                    else{
                        if (state.availableProducts.isNullOrEmpty() && state.notAvailableProducts.isNullOrEmpty()) {
                            view.exitCheckout()
                        }
                        else{
                            moveToSlotSelectionView(state)
                        }
                    }
                }
            }, { view.showLoader(false) }))
    }

    /**
     * Clears the current page and shows the loader while a new request decides the next page.
     */
    private fun resetView() {
        view.clearViews()
        view.showLoader(true)
    }

    /**
     * The reservation fixes the store and token. A pickup reservation opens contact info as click
     * and collect, and a delivery reservation opens address selection. Here the state is set and
     * the page shown without calling updateState.
     */
    private fun start(checkoutState: FoodieCheckoutState, currentReservation: SlotReservation) {
        checkoutState.storeGuid = currentReservation.storeGuid
        checkoutState.reservation = currentReservation.token

        when(currentReservation.deliveryType) {
            DeliveryType.PICKUP -> {
                checkoutState.currentPage = CheckoutPage.CONTACT_INFO
                checkoutState.deliveryType = FoodieDeliveryMethod.CLICK_AND_COLLECT.id
                checkoutState.pickupLocation = buildCheckoutPickupLocation(currentReservation)
                view.showContactInfo()
            }
            DeliveryType.DELIVERY -> {
                checkoutState.currentPage = CheckoutPage.DELIVERY_ADDRESS_SELECTION
                checkoutState.deliveryType = FoodieDeliveryMethod.DELIVERY.id
                view.showAddressSelection()
            }
        }
    }

    /**
     * Returns null when the reservation has no pickup location id or address, so
     * state.pickupLocation stays unset and the contact page's next step cannot pass the pickup
     * check later.
     */
    private fun buildCheckoutPickupLocation(reservation: SlotReservation): CheckoutPickupLocation? {
        val locationId = reservation.pickupLocationId;
        val address = reservation.pickupLocationAddress;

        if (locationId == null || address == null) {
            return null
        }

        return CheckoutPickupLocation(
            locationId,
            reservation.storeGuid,
            reservation.name,
            address,
            reservation.payment
        )
    }
}
