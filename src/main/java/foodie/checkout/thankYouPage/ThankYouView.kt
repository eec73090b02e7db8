/*
 * Shows the checkout thank-you page as a vertical layout whose texts, icon and click actions come
 * from the checkout state. Construction inflates the layout, fills every field once from a lazily
 * built ThankYouViewModel, then pushes the purchase event. Later refresh calls swap the stored
 * state, which only the order-details click reads, at click time.
 */
package foodie.checkout.thankYouPage

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lordalio.Foodie.R

import foodie.checkout.FoodieCheckoutState
import foodie.checkout.FoodieCheckoutViewInterface
import foodie.checkout.PurchaseGTMInterface
import foodie.util.ActionUtil

import io.reactivex.subjects.ReplaySubject

internal class ThankYouView(context: Context, checkoutState: FoodieCheckoutState) :
    LinearLayout(context),
    FoodieCheckoutViewInterface, PurchaseGTMInterface {

    /**
     * Built on first use inside inflate(), after state has been set, so init must stay below the
     * state and notifier declarations.
     */
    private val viewModel: ThankYouViewModel by lazy {
        ThankYouViewModel(context, state)
    }
    override fun pushPurchaseEvent(context: Context, state: FoodieCheckoutState) {
        super.pushPurchaseEvent(context, state)
    }

    internal var state = checkoutState

    /**
     * Exposed through observer; a ReplaySubject replays all earlier items to each new subscriber.
     */
    private val notifier = ReplaySubject.create<FoodieCheckoutState>()

    init {
        inflate()
        pushPurchaseEvent(context, state)
    }

    override fun refresh(checkoutState: FoodieCheckoutState) {
        this.state = checkoutState
    }

    override fun inflate() {
        LayoutInflater.from(context)
            .inflate(R.layout.foodie_checkout_thank_you_page, this, true)
        // The cast throws unless the view was created with an Activity context.
        findViewById<Button>(R.id.buttonHome).setOnClickListener {
            (context as Activity).finish()
        }
        findViewById<TextView>(R.id.servicePrice).text = viewModel.price
        findViewById<TextView>(R.id.partTitle).text = viewModel.orderNumberTitle
        findViewById<TextView>(R.id.serviceTitle).text = viewModel.serviceTitle
        findViewById<ImageView>(R.id.serviceLogo).setImageDrawable(viewModel.serviceLogo)
        findViewById<TextView>(R.id.productCount).text = viewModel.productCount
        findViewById<TextView>(R.id.dateLabel).text = viewModel.date
        findViewById<TextView>(R.id.locationTitle).text = viewModel.storeName
        findViewById<LinearLayout>(R.id.partWrapper).setOnClickListener {
            // Reads the current state at click time; state.delivery must be non-null by then or
            // the click throws.
            ActionUtil(context).loadOrderDetails(state.delivery!!.dtsUniqueId.toString())
        }
    }

    override val observer get() = notifier

    override fun emit() {
    }
}
