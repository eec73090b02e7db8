package foodie.checkout.deliveryMethodSelection

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.lordalio.Foodie.R
import foodie.checkout.FoodieCheckoutState
import foodie.checkout.FoodieCheckoutViewInterface
import foodie.checkout.FoodieDeliveryMethod
import io.reactivex.subjects.ReplaySubject

/**
 * Checkout step for choosing delivery or click and collect. It writes the chosen id into the
 * checkoutState it was given, so the caller's object is changed, and then emits it.
 */
class DeliveryMethodView(context: Context, val checkoutState: FoodieCheckoutState) :
        LinearLayout(context), FoodieCheckoutViewInterface, DeliveryMethodInterface.View {

    // notifier to forward events to upper levels
    private val notifier: ReplaySubject<FoodieCheckoutState> = ReplaySubject.create()

    // view model of this view
    private val viewModel = DeliveryMethodViewModel()

    /**
     * The view is attached before inflate sets the click listeners, because handleClick reads the
     * lateinit view and would throw if it were unset.
     */
    init {
        // connect this view with the view model to provide the view functionality
        viewModel.attachView(this)

        // inflate the layout
        inflate()
    }

    // return the @link notifier
    override val observer: ReplaySubject<FoodieCheckoutState> get() {
        // ReplaySubject replays every past emission, so a parent that subscribes late still gets
        // all earlier selections.
        return notifier
    }

    // no refresh has to be implemented
    override fun refresh(checkoutState: FoodieCheckoutState) {
        // nothing
    }

    // inflate the layout for the view
    override fun inflate() {
        LayoutInflater.from(context)
                .inflate(R.layout.foodie_checkout_select_method, this, true)

        // click and collect card
        this.findViewById<CardView>(R.id.deliveryMethodCc).setOnClickListener {
            viewModel.handleClick(FoodieDeliveryMethod.CLICK_AND_COLLECT)
        }

        // delivery card
        this.findViewById<CardView>(R.id.deliveryMethodDelivery).setOnClickListener {
            viewModel.handleClick(FoodieDeliveryMethod.DELIVERY)
        }
    }

    // notify for new checkout state object
    override fun emit() {
        // Always the same checkoutState instance, so subscribers see one mutated object rather
        // than snapshots.
        notifier.onNext(checkoutState)
    }

    // update the view for the selected component
    override fun showDeliverySelected(show: Boolean) {
        // Each call sets both cards. True highlights delivery and whitens click and collect, and
        // false does the reverse, so either call alone leaves exactly one card highlighted.
        if (show) {
            this.findViewById<CardView>(R.id.deliveryMethodDelivery)
                    .setCardBackgroundColor(ContextCompat.getColorStateList(context, R.color.prisma_cta_color))
            this.findViewById<CardView>(R.id.deliveryMethodCc)
                    .setCardBackgroundColor(ContextCompat.getColorStateList(context, R.color.white))
        } else {
            this.findViewById<CardView>(R.id.deliveryMethodDelivery)
                    .setCardBackgroundColor(ContextCompat.getColorStateList(context, R.color.white))
            this.findViewById<CardView>(R.id.deliveryMethodCc)
                    .setCardBackgroundColor(ContextCompat.getColorStateList(context, R.color.prisma_cta_color))
        }

    }

    // update the view for the selected component
    override fun showCCSelected(show: Boolean) {
        // Mirror of showDeliverySelected with the cards swapped.
        if (show) {
            this.findViewById<CardView>(R.id.deliveryMethodCc)
                    .setCardBackgroundColor(ContextCompat.getColorStateList(context, R.color.prisma_cta_color))
            this.findViewById<CardView>(R.id.deliveryMethodDelivery)
                    .setCardBackgroundColor(ContextCompat.getColorStateList(context, R.color.white))
        } else {
            this.findViewById<CardView>(R.id.deliveryMethodCc)
                    .setCardBackgroundColor(ContextCompat.getColorStateList(context, R.color.white))
            this.findViewById<CardView>(R.id.deliveryMethodDelivery)
                    .setCardBackgroundColor(ContextCompat.getColorStateList(context, R.color.prisma_cta_color))
        }
    }

    // update the delivery method for the @link checkoutState object
    override fun updateAndEmitStateId(id: Int) {
        // The id comes from FoodieDeliveryMethod.id, so deliveryType holds that id rather than the
        // enum itself.
        checkoutState.deliveryType = id

        // notify about the update
        emit()
    }
}
