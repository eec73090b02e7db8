/*
 * Lists payment services as selectable rows and groups them under section headers by payment
 * method type. Each bind looks up the row's PaymentMethod through OrderPayloadUtil. It then
 * rebuilds the "methodType-serviceType" keys already given a header by earlier rows, and shows a
 * header only if this row's key is new. Across the whole list at most one offline header appears.
 * Tapping a row stores its position, rebinds every row so only that one is checked, and emits the
 * position on observer.
 */
package foodie.checkout

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lordalio.Foodie.R
import com.squareup.picasso.Picasso

import foodie.apiresponses.checkout.PaymentMethod
import foodie.apiresponses.checkout.PaymentService
import foodie.util.ConfigUtil
import foodie.util.inflate

import io.reactivex.subjects.ReplaySubject

import kotlinx.android.synthetic.main.payment_service_row.view.*

class PaymentServiceAdapter(val context: Activity,
                            val paymentMethods: List<PaymentMethod>,
                            val serviceList: List<PaymentService>) : RecyclerView.Adapter<PaymentServiceAdapter.PaymentServiceViewHolder>() {

    private val logoUrlBase = ConfigUtil().httpBasePaymentLogo

    // -1 matches no position, so every row starts unchecked.
    private var selectedMethod = -1

    // Holds the keys of headers already placed above the row being bound. All holders share it,
    // and every bind rebuilds it.
    private var paymentMethodTitles : MutableList<String> = ArrayList()

    // A ReplaySubject, so a subscriber that attaches late still receives every position selected
    // before it subscribed.
    val observer = ReplaySubject.create<Int>()

    override fun getItemCount(): Int = serviceList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PaymentServiceViewHolder(parent.inflate(R.layout.payment_service_row))

    override fun onBindViewHolder(holder: PaymentServiceViewHolder, position: Int) {
        holder.bind(context, serviceList, position)
    }

    inner class PaymentServiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(context: Activity, serviceList: List<PaymentService>, position: Int) {
            // The method can be null; the string templates then produce keys starting with
            // "null-".
            val currentPaymentMethod = OrderPayloadUtil.getPaymentMethodByService(context, paymentMethods, serviceList[position])
            // Rebuild the titles owned by the rows above this one, so the result does not depend on bind order.
            paymentMethodTitles.clear()
            // Example: for rows with keys online-card, online-card, online-ebank, binding row 1
            // adds "online-card" from row 0. Row 1 therefore gets no header, while rows 0 and 2
            // do.
            for (i in 0 until position) {
                val previousMethod = OrderPayloadUtil.getPaymentMethodByService(context, paymentMethods, serviceList[i])
                if (sectionTitleRegistered(previousMethod, serviceList[i])) {
                    paymentMethodTitles.add("${previousMethod?.type}-${serviceList[i].type}")
                }
            }
            // initSectionTitle also records this row's key, but the next bind clears the list and
            // rebuilds it.
            if (paymentMethodTitles != null && sectionTitleRegistered(currentPaymentMethod, serviceList[position])) {
                itemView.paymentMethodHeader.visibility = View.VISIBLE
                // Init section heading based on type of payment method.
                initSectionTitle(itemView, currentPaymentMethod, serviceList[position])
            } else {
                itemView.paymentMethodHeader.visibility = View.GONE
            }

            itemView.paymentRadioButton.text = serviceList[position].name

            // Make sure payment type has a logo defined.
            if (serviceList[position].logoUrl != null) {
                // The logo URL is the configured base followed by the service's logoUrl.
                Picasso
                    .with(context)
                    .load(logoUrlBase + serviceList[position].logoUrl)
                    .into(itemView.paymentTypeLogo)
            }

            // Check if current position matches the selected item.
            itemView.paymentRadioButton.isChecked = position == selectedMethod

            // The listener captures the position it was bound with.
            itemView.setOnClickListener {
                paymentMethodTitles.clear()
                selectedMethod = position
                // Every row is rebound, so the previously checked row is unchecked along with the
                // new one being checked.
                notifyItemRangeChanged(0, serviceList.size)
                observer.onNext(position)
            }
        }

        /**
         * Returns true when the key is not yet present. An offline method also returns false if
         * any recorded key already contains "offline". Example: with ["offline-cash"] recorded,
         * offline-card returns false.
         */
        private fun sectionTitleRegistered(currentPaymentMethod: PaymentMethod?, paymentService: PaymentService): Boolean {
            // Check if we already have an entry with the same payment method and service type.
            if (!paymentMethodTitles.contains(currentPaymentMethod?.type + "-" + paymentService.type)) {
                // It is not, but we should only support 1 x offline method.
                if (currentPaymentMethod?.type == "offline") {
                    // Make sure we dont have more than 1.
                    for (title in paymentMethodTitles) {
                        // Because this is a substring test, a service type containing "offline"
                        // also counts.
                        if (title.contains("offline")) {
                            // Yes, this entry already has a title
                            return false
                        }
                    }
                }
                return true
            }
            // Already has a title..
            return false
        }

        private fun initSectionTitle(itemView: View, currentPaymentMethod: PaymentMethod?, paymentService: PaymentService) {
            var sectionTitle = ""
            var drawableAttr = R.drawable.ic_payment_card

            // This requires a non-null method. A type that is neither "offline" nor "online" keeps
            // an empty title and the card icon.
            when(currentPaymentMethod!!.type) {
                "offline" -> {
                    sectionTitle = context.getString(R.string.payment_options_offline)
                    drawableAttr = R.drawable.ic_payment_collect_and_pay_green
                    // Offline rows hide their radio button, so they show only the header.
                    itemView.paymentRadioButton.visibility = View.GONE
                }
                "online" -> {
                    when(paymentService.type) {
                        "ebank" -> {
                            sectionTitle = context.getString(R.string.payment_options_ebank)
                            drawableAttr = R.drawable.ic_payment_web_bank
                        }
                        else -> {
                            sectionTitle = context.getString(R.string.payment_options_card)
                            drawableAttr = R.drawable.ic_payment_card
                        }
                    }
                }
            }

            itemView.paymentMethodHeaderText.text = sectionTitle
            itemView.paymentTypeIcon.setImageResource(drawableAttr)

            // The key is stored in the same form that sectionTitleRegistered looks for.
            paymentMethodTitles.add("${currentPaymentMethod.type}-${paymentService.type}")
        }
    }
}
