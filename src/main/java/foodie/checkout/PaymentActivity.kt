/*
 * Shows the payment page for an order inside a WebView and reacts to where that page navigates.
 * The order arrives as JSON in the launching intent's "state" extra. onResume parses it once and
 * loads the order's checkout URL. Every navigation then passes through checkUrlInterception, which
 * looks at the URL path. A success path finalizes the order off the main thread and then shows the
 * thank-you view. A cancel or failure path shows an alert whose confirm button also finalizes the
 * order and then closes the screen.
 */
package foodie.checkout

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog

import com.google.gson.Gson

import com.lordalio.Foodie.R

import foodie.util.ActionUtil
import foodie.util.ConfigUtil
import foodie.util.RetailerApiUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_payment.*

import java.net.MalformedURLException
import java.net.URL

class PaymentActivity : Activity() {

    private val retailerApiUtil: RetailerApiUtil by lazy { RetailerApiUtil(ConfigUtil().httpBaseRetail) }

    private val actionUtil: ActionUtil by lazy { ActionUtil(this) }

    private lateinit var checkoutState: CheckoutState

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        // The indicator stays visible until a page finishes or fails to load, so it also stays up
        // if there is no "state" extra or no checkout URL.
        showLoadingIndicator()
    }

    override fun onResume() {
        super.onResume()

        val state = intent.extras?.getString("state")
        // The isInitialized guard makes the parse-and-load happen once, so coming back to the
        // activity keeps the current payment page instead of reloading it.
        if (state != null && !this::checkoutState.isInitialized) {
            checkoutState = Gson().fromJson(state, CheckoutState::class.java)
            // If any link in this chain is null, nothing is loaded.
            checkoutState.orderResponse?.order?.payment?.checkoutUrl?.let {
                loadWeb(it)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadWeb(paymentUrl: String) {
        // Clear the webview's cache and history
        paymentWebView.clearCache(true)
        paymentWebView.clearHistory()
        paymentWebView.settings.domStorageEnabled = true;
        paymentWebView.settings.loadWithOverviewMode = true
        paymentWebView.settings.javaScriptEnabled = true
        paymentWebView.settings.useWideViewPort = true
        paymentWebView.settings.builtInZoomControls = true
        paymentWebView.settings.pluginState = WebSettings.PluginState.ON

        paymentWebView.webViewClient = object : WebViewClient() {
            // Returning true tells the WebView that this code handled the navigation itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return checkUrlInterception(view, url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                hideLoadingIndicator()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                hideLoadingIndicator()
                super.onReceivedError(view, request, error)
            }
        }

        paymentWebView.loadUrl(paymentUrl)
    }

    private fun checkUrlInterception(view: WebView, url: String): Boolean {
        // A URL that java.net.URL cannot parse returns false, so the WebView loads it on its own.
        val uri = try { URL(url) } catch (e: MalformedURLException) { return false }
        // This is a substring test on the path, checked in the order cancelled, failed, then
        // success, so the first marker found wins.
        if (uri.path.contains("/paymentcanceled")) {
            displayError(R.string.payment_cancelled)
            return true
        } else if (uri.path.contains("/paymentfailed")) {
            displayError(R.string.payment_failure)
            return true
        } else if (uri.path.contains("/paymentsuccess")) {
            // checkoutState and its orderResponse are known to be set, because the page could only
            // load through that same orderResponse in onResume.
            retailerApiUtil.finalizeOrder(checkoutState.orderResponse!!.order.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ actionUtil.loadThankYouView(checkoutState.orderResponse!!) },
                    { displayError(R.string.error_perform_action) })
            return true
        }
        // Any other URL is loaded into this same view, so the whole payment flow stays inside the
        // WebView.
        view.loadUrl(url)
        return true
    }

    fun showLoadingIndicator() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideLoadingIndicator() {
        progressBar.visibility = View.GONE
    }

    private fun displayError(contentString: Int) {
        val builder: AlertDialog.Builder
        // From API 21 the dialog uses the Material alert theme; on older devices it uses the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        } else {
            builder = AlertDialog.Builder(this)
        }
        builder.setTitle(R.string.error_perform_action)
        builder.setMessage(contentString)
        // Whatever the outcome was, confirming finalizes the order and then finishes the activity,
        // whether that call succeeds or errors.
        builder.setPositiveButton(android.R.string.yes) { _, _ ->
            retailerApiUtil.finalizeOrder(checkoutState.orderResponse!!.order.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ finish() }, { finish() })
        }
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.show()
    }
}
