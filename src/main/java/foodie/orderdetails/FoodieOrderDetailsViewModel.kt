/*
 * Drives an order-details screen. It loads an order from the API, keeps an editable localOrder
 * next to a deep-copied originalOrder, and pushes each part of the order to the attached view.
 * Edits to amounts, notes, replaceability and items change localOrder in place, then flag the view
 * as modified whenever it differs from originalOrder. saveChanges sends localOrder and branches on
 * the response status. Rx calls run on the io scheduler, are observed on the main thread and are
 * held in one CompositeDisposable, while deep copies run in an IO coroutine scope. attachView must
 * come before any call that reaches the view.
 */
package foodie.orderdetails

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.Toast

import com.lordalio.Foodie.R

import foodie.api.FoodieApiInterface
import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.order.Order
import foodie.cart.CartUtil
import foodie.checkout.FoodieDeliveryMethod
import foodie.checkout.FoodiePaymentOptions
import foodie.util.FoodieImageUtil
import foodie.util.OrdersDataUtil
import foodie.util.PickupStoresUtil
import foodie.util.PlaceUtil
import foodie.util.PriceUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.RxBus
import foodie.util.SharedPrefsUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class FoodieOrderDetailsViewModel(private val foodieApi: FoodieApiInterface,
                                  val context: Context): OrderDetailsInterface.ViewModel {

    /**
     * Every Rx chain started here is added to this container, so detachView can drop all pending
     * callbacks in one clear() call.
     */
    private val subscription = CompositeDisposable()
    /**
     * Dash-free store uuid that was selected before changeStore switched to the order's store. It
     * stays null until changeStore or a caller sets it, and revertToPreviousStore compares it with
     * localOrder's storeGuid.
     */
    private var previousGuid: String? = null

    val placeUtil = PlaceUtil(context)
    val sharedPrefsUtil = SharedPrefsUtil(context)

    override fun showOrderEditingAvailabilityView(): Boolean {
        return sharedPrefsUtil.showOrderEditingAvailabilityView
    }

    override fun setOrderEditingInfoViewVisibility(showInfo: Boolean) {
        sharedPrefsUtil.showOrderEditingAvailabilityView = showInfo
    }

    override fun setPreviousSelectedStoreGuid(guid: String) {
        previousGuid = guid
    }

    /**
     * proceed runs only when the guids differ, and only after the place list loads. If the guids
     * match, nothing happens and proceed is not called. If no place matches, the selection stays
     * as it is but proceed still runs.
     */
    override fun revertToPreviousStore(proceed: () -> Unit) {
        if (previousGuid != localOrder?.storeGuid) {
             subscription.add(placeUtil.getPlaces()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    it.firstOrNull {
                        // Place uuids carry dashes while the stored guid does not, so the dashes
                        // are stripped before comparing.
                        it.uuid.replace("-","") == previousGuid
                    }?.let { resolvedPlace ->
                        placeUtil.setSelectedPlaceNoRestart(resolvedPlace)
                    }
                    proceed()
                })
        }
    }

    override fun notifyLocalOrderUpdated() {
        // Uses Order's equals. Because every edit mutates localOrder's entries in place, any
        // change to them makes the two orders unequal until originalOrder is recopied.
        if (localOrder != originalOrder)
            view.showOrderModified(true)
        else
            view.showOrderModified(false)
    }

    /**
     * Working copy that the user edits. It is replaced on each fetch and by updateOrder, and it
     * must be non-null before saveChanges.
     */
    var localOrder: Order? = null
    /**
     * Snapshot taken by deepCopy on the IO scope after a fetch or a successful save. It is the
     * baseline for modification checks and for cancelChanges.
     */
    internal var originalOrder: Order? = null

    private lateinit var view: OrderDetailsInterface.View
    override fun attachView(view: OrderDetailsInterface.View) {
        this.view = view
    }

    override fun detachView() {
        subscription.clear()
        // Only the running children are cancelled; the scope's Job stays active for coroutines
        // launched after the view attaches again.
        scope.coroutineContext.cancelChildren()
    }

    override fun cancelChanges() {
        // deepCopy runs on the IO scope, and only the view calls switch to Main.
        scope.launch {
            originalOrder?.let {  order ->
                val copy = order.deepCopy()
                // localOrder is set before the copy is shown, so the check below finds no changes
                // left. If there is no original order, localOrder is cleared and the view is left as is.
                localOrder = copy
                copy?.let {
                    withContext(Dispatchers.Main) {
                        showOrder(it)
                        notifyLocalOrderUpdated()
                    }
                }
            } ?: run {
                localOrder = null
            }
        }
    }

    /**
     * Returns the display string for the item's new amount. Removal is decided by the amount
     * falling below 1e-5, which counts as zero for fractional measured amounts.
     */
    override fun updateProductAmount(order: Order, item: ShoppingItem, add: Boolean): String {

        item.updateAmount(add)

        // Removing the last entry would leave an empty order. Instead the cancel confirmation is
        // shown, and the item keeps its zero amount without being removed.
        if (item.amount < 1e-5 && order.entries?.size == 1) {
            view.showCancelOrderConfirmation(order)

            return CartUtil.resolveAmount(item.entry, item)
        }
        item.amount = item.amount

        // The position is taken before any removal, so the removed-row notice and the changed-row
        // notice below both use the item's old index.
        val position = order.entries.indexOf(item)
        if (item.amount < 1e-5 && (order.entries?.size ?: 0) > 1) {
            order.entries.remove(item)

            view.notifyAdapterItemRemoved(position)
        }

        notifyLocalOrderUpdated()

        view.notifyAdapterItemChanged(position)

        return CartUtil.resolveAmount(item.entry, item)
    }

    override fun changeNote(order: Order, item: ShoppingItem, newNote: String) {
        updateNotes(order, item, listOf(newNote))
    }

    override fun removeNote(order: Order, item: ShoppingItem) {
        updateNotes(order, item, null)
    }

    override fun changeItemsAndSave(itemsToRemove: List<ShoppingItem>, itemsToAdd: List<ShoppingItem>) {
        // Items are matched by ean rather than by identity, so every local entry sharing an ean
        // with any item to remove is dropped before the new items are appended.
        localOrder?.entries?.removeAll { entry -> itemsToRemove.any { entry.entry.ean == it.entry.ean } }
        localOrder?.entries?.addAll(itemsToAdd)

        saveChanges()
    }

    /**
     * Hides the modified flag up front. Each failure branch then either restores it or reverts the
     * order through cancelChanges.
     */
    override fun saveChanges() {
        view.showOrderModified(false)
        view.showLoader(true)

        subscription.add(foodieApi.updateOrder(localOrder!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe({ it ->

                val message = it?.message
                // A 200 response with a checkout url means more payment is needed. The order stays
                // marked as modified and the repayment dialog opens, with originalOrder left
                // unchanged.
                if (it != null && it.status == 200 && message != null) {
                    sharedPrefsUtil.refreshOrderList = true
                    if (!message.checkoutUrl.isNullOrEmpty()) {
                        view.showOrderModified(true)
                        view.showLoader(false)
                        view.showRepaymentDialog(message.order, message.checkoutUrl)
                    } else {

                        // originalOrder is recopied on IO before the refetch is started on Main.
                        // showOrderUpdated below runs right away, without waiting for this
                        // coroutine.
                        scope.launch {
                            originalOrder = localOrder!!.deepCopy()

                            withContext(Dispatchers.Main) {
                                fetchOrderDetails(it.message.order.orderId.toString())
                            }
                        }
                        view.showOrderUpdated()
                    }

                } else if (it != null && it.status == 412) {
                    view.showLoader(false)
                    view.showOrderNotEditableError()

                    cancelChanges()
                    fetchOrderDetails(originalOrder!!.orderId.toString())
                } else if (it != null && it.status == 10) {
                    view.showOrderModified(true)
                    view.showLoader(false)

                    val errorMessages = it.message.errorMessage.map { it.ean }
                    val orderItems = localOrder?.entries?.filter {
                        errorMessages.any { ean -> ean.toLong() == it.entry.ean.toLong() }
                    }

                    view.showUnAvailableProductsView(orderItems)
                } else {
                    view.showLoader(false)
                    view.showError()

                    cancelChanges()
                    fetchOrderDetails(originalOrder!!.orderId.toString())
                }
            }, { _ ->
                view.showLoader(false)
                // When the request finally fails after the retry wrapper, the edits are kept and
                // the modified flag is recomputed, so the user can try again.
                notifyLocalOrderUpdated()
                view.showError()
            }))
    }

    override fun updateOrder(modifiedOrder: Order) {
        localOrder = modifiedOrder

        showOrder(modifiedOrder)

        notifyLocalOrderUpdated()
    }

    /**
     * A successful response becomes localOrder at once and is shown. originalOrder is filled
     * asynchronously, so a modification check run right after this may still compare against the
     * previous snapshot.
     */
    override fun fetchOrderDetails(orderId: String) {
        view.showLoader(true)

        subscription.add(foodieApi.getOrderDetails(orderId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe({ it ->
                val orderResponse = it?.message
                if (it != null && it.status == 200 && orderResponse != null) {
                    // Runs before the order is shown, so the store switch and theme change are
                    // requested for the order's store, but they finish later when the place list
                    // arrives.
                    changeStore(orderResponse)

                    localOrder = orderResponse

                    scope.launch {
                        originalOrder = orderResponse.deepCopy()
                    }

                    showOrder(orderResponse)
                } else {
                    view.showLoader(false)
                    view.showError()
                }
            }, { _ ->
                view.showLoader(false)
                view.showError()
            }))

    }

    /**
     * Does nothing when the selected place already matches the order's store. Otherwise it selects
     * the matching place, remembers the old guid if there was one, and re-themes the view. If no
     * place matches, nothing changes.
     */
    private fun changeStore(order: Order) {
        val guid = placeUtil.selectedPlace?.uuid?.replace("-","")
        if (order.storeGuid != guid) {
            subscription.add(placeUtil.getPlaces()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val currentPlace = it.firstOrNull {
                        it.uuid.replace("-","") == order.storeGuid
                    }
                    if (currentPlace != null) {
                        placeUtil.setSelectedPlaceNoRestart(currentPlace)
                        guid?.let {
                            setPreviousSelectedStoreGuid(it)
                        }

                        view.changeTheme(placeUtil.getPlaceTheme(currentPlace), order)
                    }
                })
        }
    }


    /**
     * Clears the view and rebuilds every section. Delivery address and bonus card appear only when
     * they apply, and the price section may fill in later after the fee request.
     */
    fun showOrder(order: Order) {
        view.clearViews()
        view.showOrderInfo(order)
        view.showProductsInfo(order)
        renderServiceRelatedViews(order)
        view.showUserInfo(order)
        if (order.deliverySlot.deliveryType == FoodieDeliveryMethod.DELIVERY.id) {
            view.showDeliveryAddressInfo(order)
        }

        if (!order.loyaltyCustomerId.isNullOrEmpty()) {
            view.showBonusCardInfo(order)
        }

        renderOrderPriceValues(order)
        view.showPaymentInfo(order)
        enableOrderCancellation(order)
    }

    /**
     * Pay-on-delivery prices wait for the store's fee request. Other methods show right away with
     * getSafetyMarginFee as the extra fee.
     */
    override fun renderOrderPriceValues(order: Order) {
        if (order.paymentMethod == FoodiePaymentOptions.PAY_ON_DELIVERY.id) {
            fetchStorePaymentMethodFees(order)
        } else {
            view.showPriceInfo(order, getSafetyMarginFee(order))
        }
    }

    private fun fetchStorePaymentMethodFees(order: Order) {
        subscription.add(foodieApi.getStorePaymentMethodFees(order.storeGuid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe( { it ->

                val response = it?.message
                // A non-200 status or a missing message falls back to a fee of 0.0, so the price
                // section is still shown.
                if (it?.status == 200 && response != null) {
                    if (response.hasCodFee) {
                        view.showPriceInfo(order, response.codFee)
                    } else {
                        view.showPriceInfo(order, 0.0)
                    }
                } else {
                    view.showPriceInfo(order, 0.0)
                }
            }))
    }

    private fun updateNotes(order: Order, item: ShoppingItem, notes: List<String>?) {
        item.notesStringList = notes
        notifyItemChanged(order, item)

        notifyLocalOrderUpdated()
    }

    private fun notifyItemChanged(order: Order, item: ShoppingItem) {
        val position = order.entries.indexOf(item)
        view.notifyAdapterItemChanged(position)
    }

    override fun modifyProductReplaceabilityLocal(shoppingItem: ShoppingItem, allowReplace: Boolean) {
        shoppingItem.allowReplace = allowReplace
        notifyLocalOrderUpdated()
    }

    /**
     * Online orders show totalPrice as is. Any other method subtracts codFee, which must then be
     * non-null; for example, a total of 50.0 with a fee of 2.0 shows 48.0.
     */
    override fun getOrderPrice(order: Order, codFee: Double?): String {
        return if (order.paymentMethod == FoodiePaymentOptions.ONLINE.id)
            PriceUtil.getDisplayablePrice((order.totalPrice))
        else
            PriceUtil.getDisplayablePrice(order.totalPrice - codFee!!)
    }

    /**
     * Only pay-on-delivery puts the fee into its text, through String.format. Invoice and unknown
     * methods get an empty description.
     */
    override fun getExtraFeeDesc(paymentMethod: Int, extraFee: Double): String {
        return when (paymentMethod) {
            FoodiePaymentOptions.PAY_ON_DELIVERY.id -> {
                String.format(context.getString(R.string.extra_charge_with_cash_payment_description), extraFee)
            }
            FoodiePaymentOptions.ONLINE.id -> {
                context.resources.getString(R.string.extra_charge_with_card_payment_description)
            }
            FoodiePaymentOptions.INVOICE.id -> {
                ""
            }
            else -> ""
        }
    }

    /**
     * Any method other than online or invoice falls back to the coins image. Each branch assumes
     * the tinted image is never null.
     */
    override fun getPaymentLogo(order: Order): Drawable {
        return when (order.paymentMethod) {
            FoodiePaymentOptions.ONLINE.id -> {
                FoodieImageUtil.getTextColorTintedImage(context, R.drawable.ic_payment_card)!!
            }
            FoodiePaymentOptions.INVOICE.id -> {
                FoodieImageUtil.getTextColorTintedImage(context, R.drawable.ic_payment_invoice)!!
            }
            else -> {
                FoodieImageUtil.getTextColorTintedImage(context, R.drawable.coins)!!
            }
            }
    }

    override fun getPaymentTypeTitle(order: Order): String {
        return when (order.paymentMethod) {
            FoodiePaymentOptions.PAY_ON_DELIVERY.id -> {
                context.resources.getString(R.string.payment_pay_on_delivery)
            }
            FoodiePaymentOptions.ONLINE.id -> {
                context.getString(R.string.card_payment_title)
            }
            FoodiePaymentOptions.INVOICE.id -> {
                context.resources.getString(R.string.payment_invoice)
            }
            else -> ""
        }
    }

    /**
     * Online orders show capturedPrice, while every other method shows totalPrice.
     */
    override fun getTotalPrice(order: Order): String {
        return if (order.paymentMethod == FoodiePaymentOptions.ONLINE.id) {
            PriceUtil.getDisplayablePrice(order.capturedPrice)
        } else {
            PriceUtil.getDisplayablePrice(order.totalPrice)
        }
    }

    override fun getExtraFeeTitle(paymentMethod: Int): String {
        return when (paymentMethod) {
            FoodiePaymentOptions.PAY_ON_DELIVERY.id -> {
                context.getString(R.string.additional_payment)
            }
            FoodiePaymentOptions.ONLINE.id -> {
                context.getString(R.string.safety_Margin_title)
            }
            else -> ""
        }
    }

    /**
     * The picker message box appears when a message exists or when the order can still be edited,
     * so editable orders can add one. The driver message follows the same rule, but only for
     * delivery orders.
     */
    private fun renderServiceRelatedViews(order: Order) {

        if (!order.collectorMessage.isNullOrEmpty() || order.editable) {
            view.showMessageToPicker(order)
        }

        if (order.deliverySlot.deliveryType == FoodieDeliveryMethod.DELIVERY.id) {
            if (!order.driverMessage.isNullOrEmpty() || order.editable) {
                view.showMessageToDriver(order)
            }

            view.showServiceStoreInfo(order)
        } else {
            getPickupStoreInfo(order)
        }
    }

    /**
     * Reads cached pickup stores. When the cache is empty, it starts loadCollectionStores, which
     * saves the response and calls this method again, so the pickup point is shown on the second
     * pass.
     */
    private fun getPickupStoreInfo(order: Order) {
        val pickupStores = PickupStoresUtil(context)
        var storesResponse = pickupStores.pickupStoresResponse

        if (storesResponse == null) {
            //call API to load collection stores
            loadCollectionStores(order)
        }

        // The pickup point is found by searching the pickup locations of every collection store
        // for the slot's pickupLocationId.
        if (storesResponse != null && storesResponse.status == 200) {
            storesResponse.message.let {
                val pickupPoint = it.collectionStores.flatMap {
                    it.pickupLocations
                }.firstOrNull { it.id == order.deliverySlot.pickupLocationId }

                pickupPoint?.let { view.showPickUpStoreInfo(it) }
            }
        }
    }

    /**
     * Online orders get 15 percent of totalPrice; for example, 40.0 gives 6.0. Every other method
     * gives 0.0.
     */
    private fun getSafetyMarginFee(order: Order): Double {
        return if (order.paymentMethod == FoodiePaymentOptions.ONLINE.id) {
            val totalPrice = order.totalPrice

            totalPrice * 0.15
        } else {
            0.0
        }
    }

    override fun loadCollectionStores(order: Order) {
        subscription.add(foodieApi.getCollectionStores()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe({ it ->
                val pickup = PickupStoresUtil(context)
                // The response is cached even when its status is not 200. getPickupStoreInfo then
                // skips it, so it does not fetch again in a loop.
                pickup.pickupStoresResponse = it
                getPickupStoreInfo(order)
            }))
    }

    /**
     * The request is sent only for editable orders. On either outcome a toast is shown and the
     * order is refetched to refresh the screen.
     */
    override fun cancelUserOrder(order: Order) {
        view.showOrderModified(false)
        view.showLoader(true)

        if (order.editable) {
            subscription.add(foodieApi.cancelOrder(resolveOrderCancelParams(order))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe({ it ->
                    if (it != null && it.status == 200) {
                        sharedPrefsUtil.refreshOrderList = true
                        Toast.makeText(context, context.getText(R.string.order_cancelled), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, context.getText(R.string.error_perform_action), Toast.LENGTH_SHORT).show()
                    }

                    //update UI
                    fetchOrderDetails(order.orderId.toString())
                }, { _ ->
                    view.showLoader(false)
                    view.showError()
                }))
        }
    }

    /**
     * The request body carries the order's id and crc under the keys order_id and crc.
     */
    private fun resolveOrderCancelParams(order: Order): JSONObject {
        val obj = JSONObject()
        obj.put("order_id", order.orderId)
        obj.put("crc", order.crc)

        return obj
    }

    /**
     * Editable orders need a selected place, because its text color styles the cancel button.
     */
    override fun enableOrderCancellation(order: Order) {

        if (order.editable) {
            val currentPlace = placeUtil.selectedPlace!!
            val color = placeUtil.getTextColor(currentPlace)
            view.setCancelOrderButton(order, color)
        } else {
            view.removeCancelOrderButton()
        }
    }

    /**
     * The fresh list is stored through OrdersDataUtil and then published on RxBus, so other
     * subscribers receive it.
     */
    override fun updateOrderListResponse() {
        subscription.add(foodieApi.processingOrderList
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelayObservable(3, 3000))
            .subscribe({ it ->
                if (it != null && it.status == 200) {
                    val util = OrdersDataUtil(context)
                    util.orderListResponse = it
                    RxBus.publish(it)
                }
            }))
    }

    /**
     * Measured products step by their quantityIncrement, or by 0.1 when it is below 1e-5; for
     * example, 1.0 minus one step with no increment gives 0.9. Other products step by 1.
     */
    override fun resolveAmount(shoppingItem: ShoppingItem, add: Boolean): Double {
        val amount = if (add) 1 else -1
        return if (shoppingItem.entry.productClass == "measured") {
            //If quantity increment is not set, fall back to an increment of 0.1
            if (shoppingItem.entry.quantityIncrement < 1e-5) {
                shoppingItem.amount + amount * 0.1
            } else {
                shoppingItem.amount + (amount * shoppingItem.entry.quantityIncrement)
            }
        } else {
            shoppingItem.amount + amount
        }
    }

    override fun handleFeedbackButtonClick() {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse("https://feedback.example/answer?restartApplication&brand=example&survey=SURVEY_ID")
        context.startActivity(i)
    }

    /**
     * The scope is built from a plain Job on the IO dispatcher. detachView cancels only its
     * children, so the scope can be reused after the view attaches again.
     */
    val scope = CoroutineScope(Job() + Dispatchers.IO)
}
