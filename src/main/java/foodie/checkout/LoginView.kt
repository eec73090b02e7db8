/*
 * Shows the checkout sign-in prompt: a register link rendered from HTML and a login button that
 * starts the login flow.
 */
package foodie.checkout

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.lordalio.Foodie.R

import foodie.checkout.orderpart.OrderSubviewInterface
import foodie.util.ActionUtil
import foodie.util.HtmlCompat

import io.reactivex.subjects.ReplaySubject

class LoginView(context: Context): LinearLayout(context), OrderSubviewInterface {


    /**
     * Never fed, since emit is empty, so subscribers of observer receive nothing from this view.
     */
    private val notifier: ReplaySubject<CheckoutState>

    init {
        // inflate runs before notifier is assigned, which works because inflate and renderView
        // never touch notifier.
        inflate()
        notifier = ReplaySubject.create()
    }

    override val observer: ReplaySubject<CheckoutState> get() {
        return notifier
    }

    override fun emit() {
    }

    override fun refresh(checkoutState: CheckoutState) {

    }

    override fun inflate() {
        LayoutInflater.from(context).inflate(R.layout.checkout_sign_in, this,true)
        renderView()
    }

    private fun renderView(){
        findViewById<TextView>(R.id.registerLink).text = HtmlCompat.fromHtml(context.getString(R.string.login_formatted))
        findViewById<AppCompatButton>(R.id.loginButton).setOnClickListener {
            ActionUtil(context).startLogin()
        }
    }

}
