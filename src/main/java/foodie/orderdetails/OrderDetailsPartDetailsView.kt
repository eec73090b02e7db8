/*
 * Builds the details table for one part of a checkout order. It shows the service type title, the
 * order id with a one-based part number, the picker and driver notes, and the delivery slot time,
 * then appends a history row. Everything runs once from the constructor through inflate, with the
 * stored order, part and index. The layout is inflated before any synthetic view is touched. The
 * orientation is forced to vertical so the history item stacks below the table.
 */
package foodie.orderdetails

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.lordalio.Foodie.R

import foodie.apiresponses.checkout.DeliverySlot
import foodie.apiresponses.checkout.Order
import foodie.apiresponses.checkout.OrderPart
import foodie.checkout.CheckoutDataUtil
import foodie.util.Util
import foodie.views.OrderPartHistoryListItem

import kotlinx.android.synthetic.main.order_detail_table_view.view.*

class OrderDetailsPartDetailsView(context: Context, order: Order, orderPart: OrderPart, partIndex: Int) :
    LinearLayout(context) {

    val order: Order
    private val orderPart: OrderPart
    private val partIndex: Int

    init {
        this.order = order
        this.orderPart = orderPart
        this.partIndex = partIndex
        inflate()
    }

    fun inflate() {
        LayoutInflater.from(context).inflate(R.layout.order_detail_table_view, this, true)
        orderDeliveryTypeTv.text = getServiceTypeTitle(orderPart.deliveryMethod.service.type)
        populateOrderInfo()
        populateHistory()
    }

    // The wording depends on checkFoodieForOrderPart: when true, only "homedelivery" and "pickup"
    // are recognized; otherwise "locker", "pickup" and "postal-office". Any other type gives empty
    // text.
    private fun getServiceTypeTitle(type: String): CharSequence? {
        val deliveryInfoUtil = CheckoutDataUtil(context)
        return if (deliveryInfoUtil.checkFoodieForOrderPart(orderPart)) {
            when (type) {
                "homedelivery" -> {
                    context.resources.getString(R.string.postal_home_delivery)
                }
                "pickup" -> {
                    context.resources.getString(R.string.delivery_pickup)
                }
                else -> ""
            }
        } else {
            when (type) {
                "locker" -> context.resources.getString(R.string.posti_locker_delivery)
                "pickup" -> context.resources.getString(R.string.posti_pickup)
                "postal-office" -> context.resources.getString(R.string.posti_postoffice_delivery)
                else -> ""
            }
        }
    }

    private fun populateOrderInfo() {
        // If the inflated layout lacks the id view, the whole info block is left blank.
        if (orderIdTv != null) {
            val orderId: CharSequence =
                this.order.visibleId
            val orderTitle = context.getString(R.string.order_item_title)
            val deliveryMethod = orderPart.deliveryMethod
            // A visibleId of 123 with partIndex 0 gives "#123-1 "; the trailing space is part of
            // the text.
            orderIdTv.text = "#$orderId" + "-" + (partIndex + 1).toString() + " "
            // This branch checks deliveryMethod.type, while the title above uses service.type, so
            // the two can disagree.
            if (orderPart.deliveryMethod.type == "homedelivery") {
                // Only the first note is shown. A null or empty notes list shows an empty text.
                driverNoteTv.text =
                    if (!deliveryMethod.driverNotes.isNullOrEmpty()) deliveryMethod.driverNotes!!.get(
                        0
                    ) else ""
                pickupNoteTv.text =
                    if (!deliveryMethod.pickerNotes.isNullOrEmpty()) deliveryMethod.pickerNotes!!.get(
                        0
                    ) else ""
                getDeliveryDate()
            } else {
                pickupNoteTv.text =
                    if (!deliveryMethod.pickerNotes.isNullOrEmpty()) deliveryMethod.pickerNotes!!.get(
                        0
                    ) else ""
                // Non-home-delivery parts have no driver, so the driver note row is removed from
                // the layout instead of showing empty text.
                noteDriverWrapper.visibility = View.GONE


                getPickupDate()
            }
        }

    }

    private fun getPickupDate() {
        populateOrderDeliveryTime(this.orderPart.deliveryMethod.service.deliverySlot)
    }

    // A null slot leaves orderDate untouched; otherwise the text is the date in day.month.year
    // form, a space, then "start - end" as the raw time strings.
    private fun populateOrderDeliveryTime(deliverySlot: DeliverySlot?) {
        if (deliverySlot != null) {
            val deliveryDate = Util.parse_time(deliverySlot.deliveryDate)
            val dateFormat = "dd.MM.yyyy"
            val formattedDate = Util.format_date(deliveryDate, dateFormat)
            orderDate.text = formattedDate + " " +
                    deliverySlot.startTime +
                    " - " +
                    deliverySlot.endTime
        }

    }

    // Home delivery parts carry their slot in the same place as pickups.
    private fun getDeliveryDate() {
        populateOrderDeliveryTime(this.orderPart.deliveryMethod.service.deliverySlot)
    }

    // Adds the part's status row (state, date, price and product count) under the details.
    private fun populateHistory() {
        orientation = VERTICAL
        addView(OrderPartHistoryListItem(context, partIndex, order, false))
    }

}
