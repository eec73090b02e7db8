/*
 * Builds a row for one part of an order, entirely from init. It inflates the layout and writes a
 * title, numbering the part when the order has several. It then nests an OrderPartServiceItem for
 * the same order and index inside the service wrapper.
 */
package foodie.views

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.lordalio.Foodie.R

import foodie.apiresponses.checkout.Order
import foodie.apiresponses.checkout.OrderPart

class OrderPartListItem(context: Context, partIndex: Int, partCount: Int, parentOrder: Order) : LinearLayout(context) {
    val activity: Activity by lazy { context as Activity }
    val order: Order by lazy { parentOrder }
    val orderPart: OrderPart by lazy { order.parts[partIndex] }
    val orderIndex: Int by lazy { partIndex }
    val orderPartCount: Int by lazy { partCount }
    /**
     * These view lookups are lazy and are first read after inflate has attached the layout.
     */
    val partItemTitle: TextView by lazy { findViewById<TextView>(R.id.part_item_title) }
    val partItemDescription: TextView by lazy { findViewById<TextView>(R.id.part_item_description) }
    val serviceWrapper: LinearLayout by lazy { findViewById<LinearLayout>(R.id.service_wrapper) }

    init {
        inflate()
    }

    private fun inflate() {
        LayoutInflater.from(activity).inflate(R.layout.order_part_list_item, this, true)
        initLabels()
        initServices()
    }

    private fun initLabels() {
        // With index 0, count 3 and visibleId "A12" the title is "Tilauserä 1/3 A12-1"; with count
        // 1 it is just "Tilauserä A12".
        val titleString: String = if(orderPartCount > 1) {
            val currentOrder = orderIndex + 1
            "Tilauserä " + currentOrder + "/" + orderPartCount +  " "  + orderPart.visibleId + "-" + currentOrder
        } else {
            "Tilauserä " + orderPart.visibleId
        }
        partItemTitle.text = titleString
    }

    private fun initServices() {
        // The nested item gets the same order and index, with false as its last argument.
        serviceWrapper.addView(OrderPartServiceItem(activity, orderIndex, order, false))
    }
}
