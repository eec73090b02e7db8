/*
 * Builds one row of an order history list that describes a single part of an order. Construction
 * inflates the layout at once, then fetches the place list from PlaceDataUtil in the background,
 * and initService fills every view on the main thread once that list arrives. The service type
 * picks the service title and icon, the part status picks the date label, and price and product
 * count are always written. Constructor values reach the code only through lazy properties read on
 * first use.
 */
package foodie.views

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lordalio.Foodie.R

import foodie.apiresponses.checkout.DeliveryMethod
import foodie.apiresponses.checkout.Order
import foodie.apiresponses.checkout.OrderPart
import foodie.apiresponses.store.Place
import foodie.stores.PlaceDataUtil
import foodie.util.PlaceUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The index selects one entry of parentOrder.parts, and isEditable decides whether the date row
 * stays visible.
 */
class OrderPartHistoryListItem(context: Context, index: Int, parentOrder: Order, isEditable: Boolean) : LinearLayout(context) {
    /**
     * The context must be an Activity; any other context makes the cast throw on first access,
     * which happens during inflate.
     */
    private val activity: Activity by lazy { context as Activity }
    private val order: Order by lazy { parentOrder }
    private val partIndex: Int by lazy { index }
    /**
     * An index outside order.parts fails only when initService first reads this, after the places
     * have loaded.
     */
    private val orderPart: OrderPart by lazy { order.parts[partIndex] }
    private val deliveryMethod: DeliveryMethod by lazy { orderPart.deliveryMethod }
    private val placeUtil: PlaceUtil by lazy { PlaceUtil(activity) }
    private val editable: Boolean by lazy { isEditable }

    init {
        inflate()
    }

    /**
     * Attaching to this row is what lets the findViewById calls in initService find the inflated
     * children.
     */
    private fun inflate() {
        LayoutInflater.from(activity).inflate(R.layout.order_part_history_list_item, this, true)

        // Get places
        // Places load on an IO thread and the views are filled on the main thread once the list
        // arrives. Until then the row shows only the inflated layout.
        PlaceDataUtil(context).places.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ list -> initService(list) }, { _ -> })
    }

    private fun initService(places: List<Place>) {
        // When no place matches order.placeId, the safe call yields null and the location title is
        // set to null.
        findViewById<TextView>(R.id.locationTitle).text = placeUtil.getPlaceById(places, order.placeId)?.name

        // Both spellings of home delivery are accepted; any type not named here, including
        // "pickup", falls to the pickup title and icon.
        when {
            deliveryMethod.service.type == "homedelivery" || deliveryMethod.service.type == "home-delivery" -> {
                findViewById<TextView>(R.id.serviceTitle).text = context.resources.getString(R.string.home_delivery)

                // Only home delivery and pickup switch icon colour on cancellation; the locker and
                // postal office icons ignore status.
                if(orderPart.status == "cancelled") {
                    findViewById<ImageView>(R.id.serviceLogo).setImageDrawable(resources.getDrawable(R.drawable.delivery_black_ps))
                } else {
                    findViewById<ImageView>(R.id.serviceLogo).setImageDrawable(resources.getDrawable(R.drawable.delivery_green_ps))
                }
            }
            deliveryMethod.service.type == "locker" -> {
                findViewById<TextView>(R.id.serviceTitle).text = context.resources.getString(R.string.posti_locker_delivery)
                findViewById<ImageView>(R.id.serviceLogo).setImageDrawable(resources.getDrawable(R.drawable.ic_icon_posti))
            }
            deliveryMethod.service.type == "postal-office" -> {
                findViewById<TextView>(R.id.serviceTitle).text = context.resources.getString(R.string.posti_postoffice_delivery)
                findViewById<ImageView>(R.id.serviceLogo).setImageDrawable(resources.getDrawable(R.drawable.ic_icon_posti))
            }
            else -> {
                findViewById<TextView>(R.id.serviceTitle).text = context.resources.getString(R.string.pickup_location_title)

                if(orderPart.status == "cancelled") {
                    findViewById<ImageView>(R.id.serviceLogo).setImageDrawable(resources.getDrawable(R.drawable.ic_payment_collect_and_pay_black))
                } else {
                    findViewById<ImageView>(R.id.serviceLogo).setImageDrawable(resources.getDrawable(R.drawable.ic_payment_collect_and_pay_green))
                }
            }
        }

        // Statuses not handled below leave the date label as the layout defines it, and so do
        // "ready" or "delivered" parts whose type is in neither list.
        if(orderPart.status != null) {
            if(orderPart.status == "open") {
                if(deliveryMethod.service.deliverySlot != null) {
                    // The slot format receives date, start time and end time in that order.
                    findViewById<TextView>(R.id.dateLabel).text = String.format(context.resources.getText(R.string.order_open_slot).toString(), deliveryMethod.service.deliverySlot.deliveryDate, deliveryMethod.service.deliverySlot.startTime, deliveryMethod.service.deliverySlot.endTime)
                } else {
                    findViewById<TextView>(R.id.dateLabel).text = context.resources.getText(R.string.order_open)
                }
            } else if(orderPart.status == "cancelled") {
                findViewById<TextView>(R.id.dateLabel).text = context.resources.getText(R.string.cancelled_order)
            } else if((orderPart.status == "ready") || (orderPart.status == "delivered")) {
                // Postal office parts share pickup wording here, while locker parts share the
                // delivered wording of the next branch.
                if((deliveryMethod.service.type == "pickup") || (deliveryMethod.service.type == "postal-office")) {
                    if(deliveryMethod.service.deliverySlot != null) {
                        findViewById<TextView>(R.id.dateLabel).text = String.format(context.resources.getText(R.string.order_pickup_slot).toString(), deliveryMethod.service.deliverySlot.deliveryDate, deliveryMethod.service.deliverySlot.startTime, deliveryMethod.service.deliverySlot.endTime)
                    } else {
                        findViewById<TextView>(R.id.dateLabel).text = context.resources.getText(R.string.order_pickup)
                    }
                } else if((deliveryMethod.service.type == "homedelivery") || (deliveryMethod.service.type == "home-delivery") || (deliveryMethod.service.type == "locker")) {
                    if(deliveryMethod.service.deliverySlot != null) {
                        findViewById<TextView>(R.id.dateLabel).text = String.format(context.resources.getText(R.string.order_delivered_at).toString(), deliveryMethod.service.deliverySlot.deliveryDate, deliveryMethod.service.deliverySlot.startTime, deliveryMethod.service.deliverySlot.endTime)
                    } else {
                        findViewById<TextView>(R.id.dateLabel).text = context.resources.getText(R.string.order_delivered)
                    }
                }
            } else if(orderPart.status == "collecting") {
                findViewById<TextView>(R.id.dateLabel).text = context.resources.getText(R.string.order_collecting_active)
            }
        }


        // The format uses the default locale, so a total of 12.5 shows as "12.50 €" in an English
        // locale and "12,50 €" in a Finnish one.
        findViewById<TextView>(R.id.servicePrice).text = String.format("%.2f €", orderPart.price.totalPrice)
        // The product count both selects the plural form and fills the number, so an empty product
        // list still gets a zero-count string.
        findViewById<TextView>(R.id.productCount).text = context.resources.getQuantityString(R.plurals.product, orderPart.products.size, orderPart.products.size)

        // The labels are still computed above even when the date row ends up hidden.
        if(editable) findViewById<RelativeLayout>(R.id.row_date).visibility = View.GONE
    }
}
