/*
 * Shows one part of an order as a card whose header shows "delivery n/total" and a summary item,
 * and which expands to show the part's details and entries. Clicking the summary card toggles the
 * ExpandableLayout and then tells the registered listener the new state. By default the listener
 * is the summary item itself; setToggleExpandImageListener replaces it.
 */
package foodie.views

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.lordalio.Foodie.R

import foodie.apiresponses.checkout.Order
import foodie.apiresponses.checkout.OrderPart
import foodie.orderdetails.OrderDetailsEntriesView
import foodie.orderdetails.OrderDetailsPartDetailsView

import net.cachapa.expandablelayout.ExpandableLayout

class OrderPartDetailView(context: Context, private val partIndex: Int, val order: Order) : LinearLayout(context) {
    private var toggleExpandImageListener: ToggleExpandImageListener? = null
    /**
     * The context must be an Activity; the cast runs on first use, which is the inflation in init.
     */
    private val activity: Activity by lazy { context as Activity }
    /**
     * partIndex must be a valid index into order.parts.
     */
    private val orderPart: OrderPart by lazy { order.parts[partIndex] }

    init {
        LayoutInflater.from(activity).inflate(R.layout.order_part_collapsable, this, true)
        populateViews()
    }

    private fun populateViews() {
        findViewById<TextView>(R.id.partTitle).text = getTitle()
        var orderPartServiceItem = OrderPartServiceItem(activity, partIndex, order, true)
        // The summary item is the default listener, so it hears about every expand or collapse.
        toggleExpandImageListener = orderPartServiceItem
        findViewById<CardView>(R.id.partSummaryWrapper).addView(orderPartServiceItem)
        findViewById<LinearLayout>(R.id.detailWrapper).addView(OrderDetailsPartDetailsView(activity, order, orderPart, partIndex))
        findViewById<LinearLayout>(R.id.detailWrapper).addView(OrderDetailsEntriesView(activity, orderPart))
        initExpandable()

    }

    private fun getTitle(): String {
        // For example, partIndex 0 in an order with 3 parts gives "<delivery text> 1/3".
        return "${context.resources.getString(R.string.delivery)} ${partIndex + 1}/${order.parts.size}"
    }

    private fun initExpandable() {
        findViewById<CardView>(R.id.partSummaryWrapper).setOnClickListener {
            toggleExpandable(findViewById(R.id.expandableLayoutPart))
        }

    }

    private fun toggleExpandable(expandableLayout: ExpandableLayout) {
        if (expandableLayout.isExpanded) {
            expandableLayout.collapse()
        } else {
            expandableLayout.expand()
        }
        // isExpanded is read after collapse() or expand(), so the listener gets the state the
        // toggle has just set.
        if (toggleExpandImageListener != null)
            toggleExpandImageListener!!.onExpandChange(expandableLayout.isExpanded)
    }

    fun setToggleExpandImageListener(toggleExpandImageListener: ToggleExpandImageListener) {
        this.toggleExpandImageListener = toggleExpandImageListener
    }

    interface ToggleExpandImageListener {
        fun onExpandChange(expanded: Boolean)
    }
}
