/*
 * Builds one checkout order part's delivery section: it inflates the layout, fills in the provider
 * title, part index, delivery messages and a collapsible product summary, and lets the user pick
 * one of several service views. A ServiceProviderViewModel built from the same state supplies the
 * part data and calls back through the View interface with shopping items, ready service views and
 * address events. Selecting a service hides the other service views, and clearing the selection
 * puts them back at their stored indexes. Added addresses go into a replaying subject, while
 * selected addresses and pickup points are forwarded to the parent order part view.
 */
package foodie.checkout.serviceprovider

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.cart.ShoppingList
import foodie.apiresponses.checkout.Part
import foodie.apiresponses.checkout.PostiLocation
import foodie.apiresponses.store.Slot
import foodie.apiresponses.user.DeliveryAddress
import foodie.checkout.CheckoutProductListAdapter
import foodie.checkout.CheckoutState
import foodie.checkout.orderpart.OrderPartViewInterface
import foodie.checkout.service.ServiceView
import foodie.checkout.service.ServiceViewInterface
import foodie.util.Util

import io.reactivex.subjects.ReplaySubject

class ServiceProviderView(
    context: Context,
    checkoutState: CheckoutState,
    shoppingList: ShoppingList,
    bundle: Bundle,
    sListener: ServiceView.OnSelectedListener,
    parentOrderPart: OrderPartViewInterface.View
) :
    LinearLayout(context), View.OnClickListener,
    ServiceProviderViewInterface.View {

    /**
     * The context passed to the constructor must be an Activity; the cast happens on first use,
     * during inflate.
     */
    private val activity by lazy { context as Activity }
    /**
     * Each subscriber receives every address sent so far through onAddressAdded, because the
     * backing subject is a ReplaySubject.
     */
    val observer: ReplaySubject<LatLng>
        get() = notifier

    private val parentOrderPartView by lazy { parentOrderPart }
    private val viewModel: ServiceProviderViewInterface.ViewModel by lazy {
        ServiceProviderViewModel(context, checkoutState, shoppingList, bundle)
    }


    /**
     * Set only in init when the view model reports a part index; every init step in inflate reads
     * it, so it must be set by then.
     */
    private lateinit var orderPart: Part

    private val extras: Bundle by lazy { bundle }

    /**
     * Read from the bundle in initDelivery; 0 shows both driver and collector message fields, any
     * other value shows only the collector field.
     */
    private var deliveryType = 0

    private var expandShopView = false

    private var layoutManager: LinearLayoutManager? = null
    private var recyclerAdapter: CheckoutProductListAdapter? = null

    private var selectedSlot: Slot? = null
    private var servicePointId: String? = null

    /**
     * Pixel height of the collapsed summary; it is 350 until setSummaryHeightForShopView replaces
     * it with minSummaryHeightinDp converted to pixels.
     */
    private var minSummaryHeight = 350
    private var minSummaryHeightinDp = 140


    private var isFoodie: Boolean = true
    var partCount = 1
    var partIndex: Int = 0

    /**
     * Set when fewer than two products are shown, so onClick stops toggling the summary.
     */
    private var seeMoreDisabled: Boolean = false

    /**
     * Service views in display order; the list keeps all of them while a service is selected, so
     * clearServiceSelection can re-insert the hidden ones.
     */
    private var serviceViewsList: MutableList<ServiceView> = ArrayList()

    val listener: ServiceView.OnSelectedListener = sListener


    private var notifier: ReplaySubject<LatLng> = ReplaySubject.create()


    /**
     * The view is attached first so callbacks fired while initServices or initShoppingItems run
     * can reach it. Part values are copied only when partIndex is non-null, and then the other
     * three values must be non-null too.
     */
    init {
        viewModel.attachView(this)
        viewModel.partIndex?.let {
            partCount = viewModel.partCount!!
            partIndex = viewModel.partIndex!!
            orderPart = viewModel.orderPart!!
            isFoodie = viewModel.isFoodie!!
        }
        inflate()
    }


    /**
     * The layout is inflated first because every later step looks up its views. initDelivery runs
     * before initProductList, so for a part that is not isFoodie the message wrapper that
     * initDelivery made visible is hidden again.
     */
    private fun inflate() {
        LayoutInflater.from(activity)
            .inflate(R.layout.delivery_type_foodie, this, true)

        initDelivery()

        initProductList()

        initExpandables()

        viewModel.initServices(orderPart, listener)
    }


    /**
     * Re-inserts each non-selected service view at its list index after setServiceSelected removed
     * them; with the list [A, B, C] and B selected, the wrapper goes from [B] to [A, B] and then
     * to [A, B, C]. The argument must be a ServiceView, or the cast throws.
     */
    override fun clearServiceSelection(selectedServiceView: ServiceViewInterface.View) {
        findViewById<TextView>(R.id.deliveryMethodsTitle).text =
            context.getString(R.string.service_selection_title)
        for (i in serviceViewsList.withIndex()) {
            if (i.value != selectedServiceView as ServiceView) {
                findViewById<LinearLayout>(R.id.serviceWrapper).addView(i.value, i.index)
            }
        }
    }

    override fun onServiceSelected(serviceView: ServiceViewInterface.View, serviceName: String) {
        setServiceSelected(serviceView as ServiceView, serviceName)
    }

    /**
     * With zero or one product the see-more button is hidden and toggling is disabled; the adapter
     * is replaced on each call.
     */
    override fun onShoppingItemsReady(products: List<ShoppingItem>) {

        if (products.size < 2) {
            findViewById<AppCompatButton>(R.id.seeMoreButton).visibility = View.GONE
            seeMoreDisabled = true
        }

        recyclerAdapter = getRecyclerAdapter(products)

        findViewById<RecyclerView>(R.id.cartItemList).adapter = recyclerAdapter
        setSummaryHeightForShopView()
    }

    override fun onAddressAdded(address: LatLng) {
        notifier.onNext(address)
    }

    override fun onAddressSelected(addresslocation: LatLng, address: DeliveryAddress?) {
        parentOrderPartView.onAddressSelected(addresslocation, address)
    }

    override fun onPostiSelected(addressLocation: LatLng, address: PostiLocation?) {
        parentOrderPartView.onPostiSelected(addressLocation, address)
    }

    /**
     * Inserts at the same index in both the list and the wrapper so their orders match; an index
     * larger than the current list size throws.
     */
    override fun onServiceViewReady(index: Int, sv: ServiceViewInterface.View) {
        val serviceView = sv as ServiceView
        serviceViewsList.add(index, serviceView);
        findViewById<LinearLayout>(R.id.serviceWrapper).addView(serviceView, index)
    }

    /**
     * A part with no delivery methods gets the cannot-be-delivered title and its delivery method
     * layout hidden. The index label shows a one-based position, so partIndex 0 of partCount 3 is
     * formatted with 1 and 3; a partCount below 1 leaves the label untouched.
     */
    private fun initProductList() {
        if (orderPart.deliveryMethods.isNullOrEmpty()) {
            findViewById<TextView>(R.id.providerTitle).text =
                context.getString(R.string.cannot_be_delivered)
            findViewById<View>(R.id.checkoutDeliveryMethodLayout).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.providerTitle).text =
                if (isFoodie) context.getString(R.string.shopping_delivery) else context.getString(
                    R.string.other_delivery
                )
        }


        if (!isFoodie) {
            findViewById<ImageView>(R.id.providerImage).setImageDrawable(null)
            if (findViewById<LinearLayout>(R.id.deliveryMessageWrapper) != null) {
                findViewById<LinearLayout>(R.id.deliveryMessageWrapper).visibility = View.GONE
            }
        }

        if (this.partCount == 1) {
            findViewById<TextView>(R.id.providerIndex).visibility = View.GONE
        } else if (this.partCount > 1) {
            findViewById<TextView>(R.id.providerIndex).text =
                resources.getText(R.string.provider_index).toString()
                    .format(this.partIndex + 1, this.partCount)
        }

        initShopView()
    }

    private fun initShopView() {


        val foodValue = context.resources.getQuantityString(
            R.plurals.product,
            orderPart.products.size,
            orderPart.products.size
        )

        // The summary reads as the plural product phrase, then the priceVat value and the
        // currency, separated by spaces.
        findViewById<TextView>(R.id.shoppingCartSum).text =
            "$foodValue " +
                    "${orderPart.totalPrice.priceVat} " + orderPart.totalPrice.currency

        findViewById<RecyclerView>(R.id.cartItemList).setHasFixedSize(true)
        layoutManager = LinearLayoutManager(activity)
        findViewById<RecyclerView>(R.id.cartItemList).layoutManager = layoutManager

        findViewById<AppCompatButton>(R.id.seeMoreButton).setOnClickListener(this)

        viewModel.initShoppingItems(orderPart.products)


    }

    /**
     * Delivery details are shown only when the bundle holds both slot and servicePointId. The slot
     * is stored as JSON and parsed with Gson, and a missing deliveryType leaves it at 0.
     */
    private fun initDelivery() {
        if (extras.get("slot") != null && extras[("servicePointId")] != null) {

            selectedSlot = Gson().fromJson(extras.getString("slot"), Slot::class.java)

            extras.getString("servicePointId")?.let { servicePointId = it }
            extras[("deliveryType")]?.let { deliveryType = extras.getInt("deliveryType") }

            findViewById<LinearLayout>(R.id.deliveryMessageWrapper).visibility = View.VISIBLE

            if (deliveryType == 0) {
                findViewById<EditText>(R.id.editDriverMessage).visibility = View.VISIBLE
                findViewById<EditText>(R.id.editCollectorMessage).visibility = View.VISIBLE
            } else {
                findViewById<EditText>(R.id.editCollectorMessage).visibility = View.VISIBLE
                findViewById<EditText>(R.id.editDriverMessage).visibility = View.GONE
            }

        }
    }

    private fun initExpandables() {
        findViewById<AppCompatButton>(R.id.seeMoreButton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.buttonShop).setOnClickListener(this)
    }


    /**
     * Both the summary area and the see-more button toggle the summary, unless a short product
     * list disabled toggling.
     */
    override fun onClick(v: View) {
        val viewId = v.id
        if (viewId == findViewById<RelativeLayout>(R.id.buttonShop).id ||
            viewId == findViewById<AppCompatButton>(R.id.seeMoreButton).id
        ) {
            if (!seeMoreDisabled) {
                toggleShopview()
            }
        }
    }


    /**
     * startHeight is the current laid-out height, and remeasuring at the exact width with an
     * unspecified height gives endHeight, the full content height. The animator runs from 1 up to
     * endHeight minus minSummaryHeight over 500 ms. Each frame sets a new height on the summary
     * area and swaps the chevron to match the direction.
     */
    private fun toggleShopview() {

        expandShopView = !expandShopView

        val startHeight = findViewById<RelativeLayout>(R.id.buttonShop).getHeight()

        findViewById<RelativeLayout>(R.id.buttonShop).measure(
            View.MeasureSpec.makeMeasureSpec(
                findViewById<RelativeLayout>(R.id.buttonShop).width, View.MeasureSpec.EXACTLY
            ),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val endHeight =
            findViewById<RelativeLayout>(R.id.buttonShop).getMeasuredHeight()


        val anim: ValueAnimator = ValueAnimator.ofInt(1, endHeight - minSummaryHeight)
        anim.duration = 500
        anim.start()

        anim.addUpdateListener { valueAnimator ->
            var v = valueAnimator.animatedValue

            if (v == null) throw NullPointerException("null cannot be cast to non-null type kotlin.Int")

            val value: Int = v as Int
            if (value == 0) return@addUpdateListener
            var h: Int
            if (expandShopView) {
                // The expanded height comes from the view model, given the starting height and the
                // animated value.
                h = viewModel.getExpandedShopHeight(startHeight, value)
            } else {
                h = getCollapsedShopHeight(endHeight, value)
            }
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, h
            )
            findViewById<RelativeLayout>(R.id.buttonShop).layoutParams = layoutParams

            findViewById<AppCompatButton>(R.id.seeMoreButton).setCompoundDrawablesWithIntrinsicBounds(
                null, null, resources.getDrawable(
                    if (!expandShopView) R.drawable.chevron_down else R.drawable.chevron_up
                ), null
            )

        }


    }

    /**
     * Rounds heightPixel down to a whole multiple of minSummaryHeight, subtracts the animated
     * value and never returns less than minSummaryHeight. With heightPixel 1000 and
     * minSummaryHeight 350, 1000 / 350 is 2, giving 700; 700 minus 100 gives 600, while 700 minus
     * 500 gives 200, which is raised to 350.
     */
    private fun getCollapsedShopHeight(heightPixel: Int, animatedValue: Int): Int {
        val c = (heightPixel / minSummaryHeight) * minSummaryHeight - animatedValue
        return if (c < minSummaryHeight) minSummaryHeight else c
    }

    /**
     * Converts the dp minimum into pixels for this device and fixes the summary area at that
     * collapsed height, at full width.
     */
    private fun setSummaryHeightForShopView() {
        minSummaryHeight =
            Util.convertDpToPx(activity, minSummaryHeightinDp)

        findViewById<RelativeLayout>(R.id.buttonShop).measure(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            minSummaryHeight
        )
        findViewById<RelativeLayout>(R.id.buttonShop).layoutParams = layoutParams

    }

    private fun getRecyclerAdapter(products: List<ShoppingItem>): CheckoutProductListAdapter {
        return CheckoutProductListAdapter(
            activity,
            R.layout.checkout_product_cell,
            products
        )
    }

    /**
     * Titles the section with the chosen service name and removes every other service view from
     * the wrapper, so only sv stays shown while the list still holds them all.
     */
    private fun setServiceSelected(sv: ServiceView, serviceName: String) {
        findViewById<TextView>(R.id.deliveryMethodsTitle).text =
            serviceName.capitalize()
        for (i in serviceViewsList.withIndex()) {
            if (i.value != sv) {
                findViewById<LinearLayout>(R.id.serviceWrapper).removeView(i.value)
            }
        }

    }
}
