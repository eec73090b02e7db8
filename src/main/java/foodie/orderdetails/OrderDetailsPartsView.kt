/*
 * Shows one OrderPartDetailView row per part of the order held in the state, inside a wrapper
 * layout this view inflates into itself. Construction runs inflate, which calls
 * setSelectedServices with null before the first render. refresh rebuilds the rows from whatever
 * state it is given, and emit passes this view's state back to the host view and asks the host to
 * render again.
 */
package foodie.orderdetails

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.lordalio.Foodie.R
import foodie.apiresponses.checkout.Order
import foodie.apiresponses.checkout.OrderPart
import foodie.util.SharedPrefsUtil
import foodie.views.OrderPartDetailView
import kotlinx.android.synthetic.main.order_part_wrapper.view.*

@SuppressLint("ViewConstructor")
class OrderDetailsPartsView(context: Context,
                            var orderDetailsState: OrderDetailsState,
                            val view: OrderDetailsVVM.View) : LinearLayout(context), OrderDetailsSubViewInterface {

    // Built on first access, which happens inside inflate while the constructor runs, after the
    // context has been set.
    private val sharedPrefsUtil: SharedPrefsUtil by lazy {
        SharedPrefsUtil(context)
    }

    init {
        inflate()
    }

    override fun inflate() {
        LayoutInflater.from(context).inflate(R.layout.order_part_wrapper, this, true)
        sharedPrefsUtil.setSelectedServices(null)
        refresh(orderDetailsState)
    }

    override fun emit() {
        view.refreshState(orderDetailsState)
        view.renderViews()
    }

    override fun refresh(checkoutState: OrderDetailsState) {
        renderParts(checkoutState)
    }

    private fun renderParts(orderDetailsState: OrderDetailsState) {
        // Clearing first keeps repeated refresh calls from stacking duplicate rows.
        partListWrapper.removeAllViews()
        // A null order or a null parts list leaves the wrapper empty. Each row gets its index and
        // the whole order rather than the part, so three parts give rows built with indices 0, 1
        // and 2.
        orderDetailsState.order?.parts?.forEachIndexed { i: Int, it: OrderPart ->
            partListWrapper.addView(OrderPartDetailView(context, i, orderDetailsState.order!!))
        }
    }

    private fun populateOrderPaymentType() {}



}
