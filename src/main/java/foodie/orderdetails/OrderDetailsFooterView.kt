/*
 * Footer of the order details screen with edit and copy-to-cart buttons whose clicks are forwarded
 * to the OrderDetailsVVM.View. refresh only rebinds the listeners, and emit pushes the stored
 * state back to that view.
 */
package foodie.orderdetails

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.lordalio.Foodie.R

import kotlinx.android.synthetic.main.order_detail_footer.view.*

class OrderDetailsFooterView(
    context: Context, orderDetailsState: OrderDetailsState, view:
    OrderDetailsVVM.View
) :
    LinearLayout(context),
    OrderDetailsSubViewInterface {

    var orderDetailsState: OrderDetailsState
    val view: OrderDetailsVVM.View

    init {
        this.orderDetailsState = orderDetailsState
        this.view = view
        // inflate runs after both fields are set, because the click listeners it binds call view.
        inflate()
    }

    override fun emit() {
        view.refreshState(orderDetailsState)
    }

    override fun refresh(checkoutState: OrderDetailsState) {
        initButtons()
    }

    override fun inflate() {
        LayoutInflater.from(context).inflate(R.layout.order_detail_footer, this, true)
        initButtons()
    }

    private fun initButtons() {
        editOrder.setOnClickListener {
            view.editOrderButtonPressed()
        }
        copyOrderToCart.setOnClickListener {
            view.copyOrderButtonPressed()
        }
    }

}
