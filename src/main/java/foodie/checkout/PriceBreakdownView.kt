/*
 * Shows a collapsible price breakdown for the order, filled from PriceBreakdownViewModel.
 * inflate() only wires the cart header to toggle the expandable section. The figures are written
 * by refresh(), which also stores the state that emit() later replays to subscribers. refresh()
 * needs both orderOrchestrationResponse and orderPayload to be non-null.
 */
package foodie.checkout

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.lordalio.Foodie.R

import foodie.checkout.orderpart.OrderSubviewInterface

import io.reactivex.subjects.ReplaySubject

import kotlinx.android.synthetic.main.checkout_price_breakdown.view.*

class PriceBreakdownView(context: Context, private var checkoutState: CheckoutState) : LinearLayout(context), OrderSubviewInterface {

    init {
        inflate()
    }

    override fun inflate() {
        val view = LayoutInflater.from(context).inflate(R.layout.checkout_price_breakdown, this, true)
        view.findViewById<RelativeLayout>(R.id.buttonCart).setOnClickListener {
            expandableLayoutCart.toggle(true)
        }
    }

    private val notifier = ReplaySubject.create<CheckoutState>()
    override val observer: ReplaySubject<CheckoutState>
        get() = notifier

    override fun emit() {
        notifier.onNext(checkoutState)
    }

    override fun refresh(checkoutState: CheckoutState) {
        // Stored so that a later emit() sends the most recent state rather than the one given to
        // the constructor.
        this.checkoutState = checkoutState
        totalPrice.text = PriceBreakdownViewModel.getTotalPriceString(context, checkoutState.orderOrchestrationResponse!!)
        productCount.text = PriceBreakdownViewModel.getProductCountString(context, checkoutState.orderOrchestrationResponse!!)
        totalPriceAddon.text = PriceBreakdownViewModel.getTotalPriceAddonString(context, checkoutState.orderOrchestrationResponse!!)

        val totalPrice = PriceBreakdownViewModel.getTotalPrice(checkoutState.orderOrchestrationResponse!!)
        totalProductPrice.text = totalPrice.toString()

        vatAmount.text = PriceBreakdownViewModel.getTaxedAmount(checkoutState.orderOrchestrationResponse!!)
        // When the payload has parts, processing charges are used as the extra fee. Otherwise the
        // minimum delivery fee is used. For example, a total of 12.50 with 0.90 in charges shows
        // "13.40". String.format uses the default locale, so the decimal separator may be a comma.
        if (checkoutState.orderPayload!!.parts != null) {
            additionalFees.text = PriceBreakdownViewModel.getProcessingChargesString(checkoutState.orderPayload!!)
            totalPriceBreakdown.text = String.format("%.2f", totalPrice + PriceBreakdownViewModel.getProcessingCharges(checkoutState.orderPayload!!))
        } else {
            additionalFees.text = PriceBreakdownViewModel.getMinDeliveryFeeString(checkoutState.orderOrchestrationResponse!!)
            totalPriceBreakdown.text = String.format("%.2f", totalPrice + PriceBreakdownViewModel.getMinDeliveryFee(checkoutState.orderOrchestrationResponse!!))
        }
    }
}
