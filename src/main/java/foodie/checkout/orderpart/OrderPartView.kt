/*
 * Builds the checkout section that shows one ServiceProviderView per order part and turns the
 * user's delivery choices into updates of a shared CheckoutState. Construction inflates the
 * layout, clears the stored selected services and renders the parts. Later refresh calls render
 * again only when shouldReRender allows it. Service, address and parcel-point callbacks change the
 * state, record whether the order must be orchestrated again, and push the state to subscribers
 * through a replay subject.
 */
package foodie.checkout.orderpart

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.lordalio.Foodie.R
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

import foodie.apiresponses.cart.ShoppingList
import foodie.apiresponses.checkout.OrderPayloadPart
import foodie.apiresponses.checkout.Part
import foodie.apiresponses.checkout.PostiLocation
import foodie.apiresponses.checkout.SelectedDeliveryService
import foodie.apiresponses.checkout.Service
import foodie.apiresponses.user.DeliveryAddress
import foodie.checkout.CheckoutDataUtil
import foodie.checkout.CheckoutState
import foodie.checkout.OrderPayloadUtil
import foodie.checkout.service.ServiceView
import foodie.checkout.serviceprovider.ServiceProviderView
import foodie.stores.PlaceDataUtil
import foodie.util.SharedPrefsUtil

import io.reactivex.subjects.ReplaySubject

import kotlinx.android.synthetic.main.order_part_wrapper.view.*

class OrderPartView(context: Context, var checkoutState: CheckoutState) :
        LinearLayout(context),
        OrderPartViewInterface.View,
        OrderSubviewInterface,
        ServiceView.OnSelectedListener {

    // This getter reads the latest checkoutState on every access and throws if the orchestration
    // response is null.
    private val order get() = this.checkoutState.orderOrchestrationResponse!!.data
    private val sharedPrefsUtil by lazy { SharedPrefsUtil(context) }
    private val checkoutDataUtil by lazy { CheckoutDataUtil(context) }
    private val gson by lazy { Gson() }
    // An address change sets this so that the next refresh rebuilds every part; rendering and a
    // service or parcel-point choice clear it.
    private var orderReorchestrated = false
    // Entries are keyed by part index, so a second choice for the same part replaces the first.
    private val selectedDeliveryServices = HashMap<Int, SelectedDeliveryService>()
    private val serviceProviderViewsList = arrayListOf<ServiceProviderView>()
    // A replay subject gives late subscribers every state emitted so far, not only the latest one.
    private val notifier = ReplaySubject.create<CheckoutState>()

    override val observer get() = notifier

    override fun inflate() {
        LayoutInflater.from(context).inflate(R.layout.order_part_wrapper, this, true)
        // Stored selections are cleared so that a newly built view starts with none persisted.
        sharedPrefsUtil.selectedServices = null
        refresh(checkoutState)
    }

    override fun emit() {
        notifier.onNext(checkoutState)
    }

    override fun refresh(checkoutState: CheckoutState) {
        this.checkoutState = checkoutState

        if (shouldReRender())
            renderParts(checkoutState.shoppingList!!, this.checkoutState)
    }

    // Parts are kept as they are once any of them already has a delivery method chosen
    private fun shouldReRender(): Boolean {
        if (orderReorchestrated
                || partListWrapper.childCount == 0
                || checkoutState.orderPayload?.parts == null) return true

        // With two parts where only the second has a delivery method, this loop returns false and
        // the existing views stay.
        for (part: OrderPayloadPart in checkoutState.orderPayload?.parts!!) {
            if (part.deliveryMethod != null) return false
        }

        return true
    }

    private fun renderParts(shoppingList: ShoppingList, checkoutState: CheckoutState) {
        serviceProviderViewsList.clear()
        partListWrapper.removeAllViews()

        // The response's own list is sorted in place, so parts with fewer delivery methods come
        // first and each view's index follows this order.
        order.parts.sortBy { it.deliveryMethods.size }

        order.parts.forEachIndexed { index, part ->

            val serviceProviderView = ServiceProviderView(
                    context, checkoutState,
                    shoppingList = shoppingList,
                    bundle = getBundle(part, index, checkoutState),
                    sListener = this,
                    parentOrderPart = this)

            serviceProviderViewsList.add(serviceProviderView)
            partListWrapper.addView(serviceProviderView, index)
        }

        // The flag is reset only after all bundles are built, so every view in this render saw the
        // same value.
        orderReorchestrated = false
    }

    private fun getBundle(part: Part, index: Int, checkoutState: CheckoutState): Bundle {
        val bundle = Bundle()
        val isFoodie = CheckoutDataUtil(context).checkFoodie(part)

        bundle.putBoolean("isFoodie", isFoodie)
        // Every part's bundle gets the same total count.
        bundle.putInt("partCount", checkoutState.orderOrchestrationResponse?.data!!.parts.size)
        bundle.putInt("partIndex", index)
        bundle.putBoolean("orderReorchestrated", orderReorchestrated)

        return bundle
    }

    override fun onServiceSelected(selectedDeliveryService: SelectedDeliveryService, service: Service) {
        // The stored list is read, extended and written back as JSON; a repeated choice for a part
        // adds another entry there, while the map below replaces it.
        val selectedServices = getSelectedService()
        selectedServices.add(selectedDeliveryService)
        sharedPrefsUtil.selectedServices = gson.toJson(selectedServices)
        selectedDeliveryServices.put(selectedDeliveryService.partIndex, selectedDeliveryService)

        // A service choice keeps the current orchestration, and only the payload parts are rebuilt
        // from all choices made so far.
        checkoutState.reOrchestrateOrder = false
        orderReorchestrated = false

        // The context is cast to Activity, so this view must be created with an Activity context.
        checkoutState.orderPayload!!.parts = OrderPayloadUtil.getParts(context as Activity, checkoutState, selectedDeliveryServices, service.address)
        emit()
    }

    private fun getSelectedService(): MutableList<SelectedDeliveryService> {
        // Presence is checked through sharedPrefsUtil, but the list itself is read through
        // checkoutDataUtil.
        if (sharedPrefsUtil.selectedServices != null) {
            return checkoutDataUtil.selectedServices!!.toMutableList()
        } else return ArrayList<SelectedDeliveryService>()
    }

    override fun onAddressSelected(addresslocation: LatLng, address: DeliveryAddress?) {
        checkoutState.orchestrationPayload!!.customer.longitude = addresslocation.longitude
        checkoutState.orchestrationPayload!!.customer.latitude = addresslocation.latitude
        checkoutState.selectedDeliveryAddress = address
        // A new address needs a new orchestration, and orderReorchestrated makes the next refresh
        // rebuild every part.
        checkoutState.reOrchestrateOrder = true
        orderReorchestrated = true
        emit()
    }

    override fun onPostiSelected(addressLocation: LatLng, address: PostiLocation?) {
        checkoutState.orchestrationPayload!!.customer.longitude = addressLocation.longitude
        checkoutState.orchestrationPayload!!.customer.latitude = addressLocation.latitude
        checkoutState.selectedPostiLocation = address
        checkoutState.reOrchestrateOrder = false
        orderReorchestrated = false
        // The whole payload is built again without parts or a payment method, and this requires a
        // selected place.
        checkoutState.orderPayload = OrderPayloadUtil.getPayload(
                orderParts = null,
                checkoutState = checkoutState,
                selectedPlace = PlaceDataUtil(context).selectedPlace!!,
                selectedPaymentMethod = null,
                walletId = sharedPrefsUtil.walletId)
        emit()
    }

    init
    /**
     * layout inflater
     */
    {
        // This runs after the property initialisers above, so the view renders during
        // construction.
        inflate()
    }


}
