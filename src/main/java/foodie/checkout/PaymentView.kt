/*
 * Builds the checkout payment picker: it flattens the order's payment methods into one list of
 * services, shows them through PaymentServiceAdapter, and turns a picked position into a collapsed
 * summary. The adapter's observer emits the index of the picked service. The handler maps that
 * index back to a payment method and writes it into checkoutState.orderPayload. It then fills in
 * the summary and pushes the state to subscribers through a ReplaySubject. The edit button
 * reverses this by re-expanding the list, and refresh() does nothing.
 */
package foodie.checkout

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager

import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import foodie.apiresponses.checkout.PaymentMethod
import foodie.apiresponses.checkout.PaymentService
import foodie.checkout.orderpart.OrderSubviewInterface
import foodie.util.ConfigUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject

import kotlinx.android.synthetic.main.checkout_payment_summary.view.*

class PaymentView(private val activity: Activity, private val rxContext: RxAppCompatActivity, private var checkoutState: CheckoutState) : LinearLayout(rxContext), OrderSubviewInterface {

    private val logoUrlBase:String

    init {
        // Read here because updateViews() later prepends it to each service's relative logoUrl.
        this.logoUrlBase = ConfigUtil().httpBasePaymentLogo
        inflate()
    }

    override fun inflate() {
        LayoutInflater.from(rxContext).inflate(R.layout.checkout_payment_summary, this, true)
        paymentServicesList.layoutManager = LinearLayoutManager(rxContext)

        val paymentServices = arrayListOf<PaymentService>()

        // Requires a non-null orchestration response, or the view throws while it is being built.
        val paymentMethods = checkoutState.orderOrchestrationResponse!!.data.paymentMethods

        for (paymentMethod in paymentMethods) {
            // An offline method contributes only its first service, while any other method
            // contributes all of them. For example, an offline method with 2 services plus an
            // online method with 3 gives a list of 4 entries.
            if (paymentMethod.type == "offline") {
                // Throws if an offline method arrives with an empty services list.
                paymentServices.add(paymentMethod.services[0])
            } else {
                paymentServices.addAll(paymentMethod.services)
            }
        }

        val adapter = PaymentServiceAdapter(activity, paymentMethods, paymentServices)
        // The emitted value is a position in paymentServices, so this list and the adapter's list
        // must keep the same order. Results are observed on the main thread because the handler
        // touches views.
        adapter.observer.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            // orderPayload must already exist. If it is null, the assignment is skipped,
            // currentPaymentMethod stays null and the !! in initSummaryView throws.
            checkoutState.orderPayload?.paymentMethod = OrderPayloadUtil.getPaymentMethodByService(activity, paymentMethods, paymentServices[it])
            val currentPaymentMethod = checkoutState.orderPayload?.paymentMethod
            initSummaryView(currentPaymentMethod, paymentServices[it])
            // Emitted only after the payload is updated, so subscribers receive the new payment
            // method.
            emit()
        }

        paymentServicesList.adapter = adapter
    }

    // Declared below init, so it is assigned only after inflate() has run. emit() is reached only
    // later, through the adapter subscription. ReplaySubject hands every past state to late
    // subscribers.
    private val notifier = ReplaySubject.create<CheckoutState>()
    override val observer: ReplaySubject<CheckoutState>
        get() = notifier

    override fun emit() {
        notifier.onNext(checkoutState)
    }

    // Collapses the list and shows the summary for the chosen service. The edit button is re-bound
    // on each selection.
    private fun updateViews(title: String, paymentService: PaymentService) {
        expandablePaymentServicesList.collapse()
        selectedPaymentTitle.text = title
        selectedPaymentProvider.text = paymentService.name
        editPaymentSelectionButton.setOnClickListener {
            restorePaymentList()
        }

        // When a service has no logo, the image is cleared so that a logo from an earlier
        // selection does not remain.
        if (paymentService.logoUrl != null) {
            Picasso.with(activity)
                .load(logoUrlBase + paymentService.logoUrl)
                .into(selectedBankImage)
        } else {
            selectedBankImage.setImageResource(android.R.color.transparent)
        }

        selectedPaymentSummary.visibility = View.VISIBLE
    }

    // Undoes updateViews(): it restores the options title, shows and expands the list, and hides
    // the summary.
    private fun restorePaymentList() {
        paymentTitle.text = activity.getString(R.string.payment_options_title)

        paymentServicesList.visibility = View.VISIBLE
        expandablePaymentServicesList.expand()
        selectedPaymentSummary.visibility = View.GONE
    }

    override fun refresh(checkoutState: CheckoutState) {
        //view updates happen when payment service is selected
    }

    private fun initSummaryView(currentPaymentMethod: PaymentMethod?, paymentService: PaymentService) {
        var imageResId = R.drawable.ic_payment_card
        // Chooses the icon and title from the method and service types. For example, online with
        // an ebank service gives the web-bank icon and netbank title, and any other online service
        // gives the card icon. Offline gives collect-and-pay, and unknown types keep the card icon
        // with an empty title.
        val title: String = when (currentPaymentMethod!!.type) {
            "online" -> {
                if (paymentService.type == "ebank") {
                    imageResId = R.drawable.ic_payment_web_bank
                    activity.getString(R.string.netbank_title)
                } else {
                    imageResId = R.drawable.ic_payment_card
                    activity.getString(R.string.card_payment_title)
                }
            }
            "offline" -> { imageResId = R.drawable.ic_payment_collect_and_pay_green
                activity.getString(R.string.offline_payment_title)
            }
            else -> ""
        }

        paymentTitle.text = activity.getString(R.string.selected_payment_title)
        selectedPaymentTitle.text = currentPaymentMethod.type + "-" + paymentService.type
        selectedPaymentImage.setImageResource(imageResId)

        updateViews(title, paymentService)
    }
}
