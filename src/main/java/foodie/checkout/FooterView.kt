/*
 * Renders the checkout footer with pay and cancel buttons and a terms checkbox, and places the
 * order when pay is pressed. A pay click runs handlePayment, which checks the payload and terms,
 * validates, then calls the retail API off the main thread. A successful response is stored in
 * checkoutState and pushed through the replay subject that callers read via observer. Cancel
 * finishes the hosting activity.
 */
package foodie.checkout

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton

import com.lordalio.Foodie.R

import foodie.InternalConfig
import foodie.checkout.orderpart.OrderSubviewInterface
import foodie.util.ConfigUtil
import foodie.util.RetailerApiUtil
import foodie.util.RetryWithDelayObservable
import foodie.util.StringUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject

class FooterView(
    context: Activity,
    var checkoutState: CheckoutState,
    val view : OrderInterface.View
) : LinearLayout(context), OrderSubviewInterface {

    val activity: Activity
    /**
     * Replays every state emitted so far to each new subscriber, so late observers still see a
     * placed order.
     */
    private val notifier: ReplaySubject<CheckoutState>

    init {
        this.activity = context
        // inflate runs before notifier is assigned; this works because only click listeners reach
        // emit, and they fire after construction.
        inflate()

        notifier = ReplaySubject.create()
    }

    override val observer: ReplaySubject<CheckoutState> get() {
        return notifier
    }

    override fun emit() {
        notifier.onNext(checkoutState)
    }

    override fun refresh(checkoutState: CheckoutState) {

    }

    override fun inflate() {
        LayoutInflater.from(activity).inflate(R.layout.checkout_footer, this, true)
        //Button handler
        findViewById<AppCompatButton>(R.id.payButton)
            .setOnClickListener { handlePayment() }

        findViewById<AppCompatButton>(R.id.cancelButton).setOnClickListener {
            activity.finish()
        }

        findViewById<CheckBox>(R.id.tosCb).text =
            StringUtil.fromHtml(resources.getString(R.string.tos_checkbox_text,InternalConfig.ToSUrl))

        // LinkMovementMethod makes the terms link inside the HTML checkbox label clickable.
        findViewById<CheckBox>(R.id.tosCb).movementMethod = LinkMovementMethod.getInstance()

        // Pay is enabled only while terms are accepted; handlePayment still rechecks the box.
        findViewById<CheckBox>(R.id.tosCb).setOnCheckedChangeListener {checkbox,_ ->
            findViewById<AppCompatButton>(R.id.payButton).isEnabled = checkbox.isChecked
        }
    }

    private fun handlePayment() {
        // Without a payload there is nothing to send, so the click is ignored silently.
        if(checkoutState.orderPayload == null){
            return
        }

        if(!findViewById<CheckBox>(R.id.tosCb).isChecked){
            Toast.makeText(activity,
                activity.getString(R.string.tos_error_message),
                Toast.LENGTH_SHORT).show()
            return
        }

        val validationResult =
            OrderPayloadValidator.validate(activity, checkoutState.orderPayload!!)

        if (validationResult.isValid) {
            view.showLoader(true)
            // The request runs on the io scheduler and results arrive on the main thread;
            // retryWhen resubscribes after errors per RetryWithDelayObservable(3, 3000) before the
            // error handler is reached.
            RetailerApiUtil(ConfigUtil().httpBaseRetail)
                .createOrder(checkoutState.orderPayload!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(RetryWithDelayObservable(3, 3000))
                .subscribe(
                    {orderRes -> orderRes?.let {
                        // Null responses are skipped; a real one is stored and emitted to
                        // observers.
                        checkoutState.orderResponse = orderRes
                        emit()
                    }} ,
                    {error ->
                        println("Order response error is: " + error.message)
                        view.showLoader(false)
                        Toast.makeText(activity,
                            error.localizedMessage ?: error.toString(),
                            Toast.LENGTH_SHORT).show()
                    })

        } else if (validationResult.errorMessages!!.isNotEmpty()) {
            view.showLoader(false)
            // The limit equals the list size, so no message is truncated; ["a", "b"] becomes
            // "a,\nb".
            val validationErrors: String = validationResult.errorMessages!!.joinToString(",\n", "", "", validationResult.errorMessages!!.size, "")
            Toast.makeText(activity, validationErrors, Toast.LENGTH_SHORT).show()
        }
    }

}
