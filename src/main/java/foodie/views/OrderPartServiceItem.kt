/*
 * Builds one summary row for a single part of an order, and requires the context to be an
 * Activity. Construction inflates the layout; in expandable mode it hides the date row and shows
 * the chevron. It then loads the place list on an IO thread and fills the row on the main thread.
 * The service type picks the title, the logo and whether the date row shows, followed by the
 * delivery slot, price and product count. The button opens order details with the whole order, and
 * onExpandChange only swaps the chevron image.
 */
package foodie.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.lordalio.Foodie.R

import foodie.apiresponses.checkout.DeliveryMethod
import foodie.apiresponses.checkout.Order
import foodie.apiresponses.checkout.OrderPart
import foodie.apiresponses.store.Place
import foodie.orderdetails.OrderDetailsActivity
import foodie.stores.PlaceDataUtil
import foodie.util.PlaceUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.thank_you_order_item.view.*

/**
 * OrderPartServiceItem relies on the Order object
 */
class OrderPartServiceItem(context: Context, index:Int, parentOrder: Order, expandable: Boolean): LinearLayout(context), OrderPartDetailView.ToggleExpandImageListener {

    // The cast is first used by inflate during construction, so a non-Activity context fails right
    // away.
    private val activity: Activity by lazy {
        context as Activity
    }

    private val order: Order by lazy {
        parentOrder
    }

    private val partIndex: Int by lazy {
        index
    }

    // Resolved on first use inside initService, so partIndex must be a valid index into
    // order.parts by then.
    private val orderPart: OrderPart by lazy {
        order.parts[partIndex]
    }

    private val deliveryMethod: DeliveryMethod by lazy {
        orderPart.deliveryMethod
    }

    private val placeUtil: PlaceUtil by lazy {
        PlaceUtil(activity)
    }

    // Read by inflate during construction and again by initService once places arrive, so a later
    // change only affects whether the button is shown.
    var isExpandable: Boolean = expandable

    private fun inflate() {
        val inflater = LayoutInflater.from(activity)
        inflater.inflate(R.layout.thank_you_order_item, this, true)

        if(isExpandable) {
            row_date.visibility = View.GONE
            expandableToggleImg.visibility = View.VISIBLE
        }
        // Loading runs off the main thread, and results return to it because initService touches
        // views; on failure it only logs, so the row stays unfilled.
        PlaceDataUtil(context)
                .places
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    initService(it)
                }, { error ->
                    Log.e("OrderPartServiceItem", "Loading places failed", error)
                })
    }

    private fun initService(places: List<Place>) {
        val locationTitle = findViewById<TextView>(R.id.locationTitle)
        // If no place matches order.placeId, the location title is set to null and shows empty.
        val place = placeUtil.getPlaceById(places, order.placeId)
        locationTitle.text = place?.name

        // Both spellings map to home delivery, locker and postal office also hide the date row,
        // and any other type falls through to pickup.
        if(deliveryMethod.service.type == "homedelivery" || deliveryMethod.service.type == "home-delivery") {
            serviceTitle.text = context.resources.getString(R.string.home_delivery)
            serviceLogo.setImageDrawable(resources.getDrawable(R.drawable.delivery_green_ps))
        } else {
            if(deliveryMethod.service.type == "locker"){
                serviceTitle.text = context.resources.getString(R.string.posti_locker_delivery)
                serviceLogo.setImageDrawable(resources.getDrawable(R.drawable.ic_icon_posti))
                row_date.visibility = View.GONE
            } else if(deliveryMethod.service.type == "postal-office"){
                serviceTitle.text = context.resources.getString(R.string.posti_postoffice_delivery)
                serviceLogo.setImageDrawable(resources.getDrawable(R.drawable.ic_icon_posti))
                row_date.visibility = View.GONE
            } else {
                serviceTitle.text = context.resources.getString(R.string.pickup_location_title)
                serviceLogo.setImageDrawable(resources.getDrawable(R.drawable.ic_payment_collect_and_pay_green))
            }            
        }

        // The format string gets three arguments in order: delivery date, slot start time and slot
        // end time.
        if(deliveryMethod.service.deliverySlot != null){
            dateLabel.visibility = View.VISIBLE
            dateLabel.text = String.format(context.resources.getText(R.string.order_delivered_at).toString(), deliveryMethod.service.deliverySlot.deliveryDate, deliveryMethod.service.deliverySlot.startTime, deliveryMethod.service.deliverySlot.endTime)
        } else {
            dateLabel.visibility = View.GONE
        }
        // Two decimals using the default locale, so 12.5 becomes "12.50 €".
        servicePrice.text = String.format("%.2f €", orderPart.price.totalPrice)

        // The product count both selects the plural form and fills its placeholder, for example 3
        // gives the plural string with 3.
        productCount.text = context.resources.getQuantityString(R.plurals.product, orderPart.products.size, orderPart.products.size )
        checkOrderButton.setOnClickListener { moveToOrderDetails() }
        // The click listener is attached either way, but the button is only made visible outside
        // expandable mode.
        if(!isExpandable){
            checkOrderButton.visibility = View.VISIBLE
        }
    }

    private fun moveToOrderDetails(){
        val orderDetailIntent = Intent(activity, OrderDetailsActivity::class.java)
        orderDetailIntent.putExtra("order", order)
        // Details are always opened with the fixed order type "processing".
        orderDetailIntent.putExtra("orderType", "processing")
        activity.startActivity(orderDetailIntent)
    }

    // This block comes after every property, so isExpandable already holds the constructor value
    // when inflate reads it.
    init {
        inflate()
    }

    // Shows chevron_up when expanded and chevron_down otherwise.
    override fun onExpandChange(expanded: Boolean) {
        if(expanded) {
            expandableToggleImg.setImageResource(R.drawable.chevron_up)
        } else {
            expandableToggleImg.setImageResource(R.drawable.chevron_down)
        }
    }
}
