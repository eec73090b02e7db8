/*
 * Shows the checkout payment page in a WebView and watches every navigation for cancel, failure
 * and success paths. A result is reported by setting state.currentPage and pushing the state into
 * a ReplaySubject exposed as observer. Success also needs a sessionId query parameter and a
 * finalizeOrder call, which runs on the io scheduler and returns on the main thread, before the
 * success page is set. The progress bar is hidden once the page is visible. That moment comes from
 * the visual-state callback where the WebView supports it, and from onPageFinished otherwise.
 */
package foodie.checkout.onlinePayment

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.lordalio.Foodie.R
import foodie.checkout.CheckoutPage
import foodie.checkout.FoodieCheckoutState
import foodie.checkout.FoodieCheckoutViewInterface
import foodie.util.FoodieApiUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject

class OnlinePaymentView(context: Context, val checkoutState: FoodieCheckoutState) : LinearLayout(context),
  FoodieCheckoutViewInterface {

  /**
   * refresh replaces this value, and emit publishes it. inflate reads the constructor's
   * checkoutState instead.
   */
  var state: FoodieCheckoutState = checkoutState
  val foodieApiUtil: FoodieApiUtil = FoodieApiUtil(context)

  /**
   * Kotlin runs initializers from top to bottom, so foodieApiUtil already exists here. notifier is
   * assigned only after inflate returns, and the emits depend on WebView callbacks that fire
   * later.
   */
  init {
    inflate()
  }

  private val notifier: ReplaySubject<FoodieCheckoutState> = ReplaySubject.create()

  override fun refresh(checkoutState: FoodieCheckoutState) {
    state = checkoutState
    val checkoutUrl = state.checkoutUrl
    // checkoutUrl must be non-null, because !! throws otherwise.
    loadWeb(checkoutUrl!!)
  }

  override fun inflate() {
    LayoutInflater.from(context)
      .inflate(R.layout.foodie_checkout_online_payment, this, true)
    val checkoutUrl = checkoutState.checkoutUrl
    loadWeb(checkoutUrl!!)
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun loadWeb(paymentUrl: String) {
    // Every call clears the cache and history, reapplies the settings and installs a fresh client
    // before loading.
    findViewById<WebView>(R.id.paymentWebView).clearCache(true)
    findViewById<WebView>(R.id.paymentWebView).clearHistory()
    findViewById<WebView>(R.id.paymentWebView).settings.domStorageEnabled = true
    findViewById<WebView>(R.id.paymentWebView).settings.loadWithOverviewMode = true
    findViewById<WebView>(R.id.paymentWebView).settings.javaScriptEnabled = true
    findViewById<WebView>(R.id.paymentWebView).settings.useWideViewPort = true
    findViewById<WebView>(R.id.paymentWebView).settings.builtInZoomControls = true
    findViewById<WebView>(R.id.paymentWebView).settings.pluginState = WebSettings.PluginState.ON
    findViewById<WebView>(R.id.paymentWebView).settings.userAgentString = "Android WebView"
    findViewById<WebView>(R.id.paymentWebView).setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
    findViewById<WebView>(R.id.paymentWebView).webViewClient = object : WebViewClient() {
      // Every navigation goes through checkUrlInterception, which always returns true, so the
      // WebView never handles a navigation itself.
      override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return checkUrlInterception(view, url)
      }

      override fun onPageFinished(view: WebView, url: String) {
        if (!visualCallBackSupported) {
          onWebPageVisible()
        }
      }

      // A load error hides the spinner but emits nothing, so the checkout page does not change.
      override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        hideLoadingIndicator()
        super.onReceivedError(view, request, error)
      }
    }

    if (visualCallBackSupported) {
      // Request id 0 is passed, and the callback runs once the WebView has drawn the content that
      // existed when the callback was posted.
      WebViewCompat.postVisualStateCallback(
        findViewById<WebView>(R.id.paymentWebView),
        0
      ) { onWebPageVisible() }
    }
    findViewById<WebView>(R.id.paymentWebView).loadUrl(paymentUrl)
  }

  private fun hideLoadingIndicator() {
    findViewById<View>(R.id.progressBar).visibility = View.GONE
  }

  private fun onWebPageVisible() {
    hideLoadingIndicator()
    findViewById<WebView>(R.id.paymentWebView)?.invalidate()
  }

  /**
   * Path substrings are checked in order: cancel first, then "/paymentfailed" or "failure", then
   * success. For example, "/x/paymentfailed" counts as a failure. Any other URL, including one
   * whose path is null, is loaded in this same WebView.
   */
  private fun checkUrlInterception(view: WebView, url: String): Boolean {
    val uri = Uri.parse(url)
    if (uri.path?.contains("/paymentcanceled") == true) {
      paymentCancelledError()
      return true
    } else if (uri.path?.contains("/paymentfailed") == true || uri.path?.contains("failure") == true) {
      paymentFailedError()
      return true
    } else if (uri.path?.contains("/paymentsuccess") == true) {
      // A success path without a sessionId is treated as a failure.
      val sessionId = uri.getQueryParameter("sessionId")
      if (sessionId == null) {
        paymentFailedError()
        return true
      }
      // For "/paymentsuccess?sessionId=abc", this finalizes "abc". Success moves the state to
      // ORDER_PAYMENT_SUCCESS, and any error takes the failure route.
      foodieApiUtil.finalizeOrder(sessionId)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ _ ->
          state.currentPage = CheckoutPage.ORDER_PAYMENT_SUCCESS
          emit()
        }, { _ ->
          paymentFailedError()
        })
      // true is returned at once, without waiting for finalizeOrder to finish.
      return true
    }
    view.loadUrl(url)
    return true
  }

  /**
   * WebView support is queried again on each access.
   */
  private val visualCallBackSupported: Boolean get() {
    return WebViewFeature.isFeatureSupported(WebViewFeature.VISUAL_STATE_CALLBACK)
  }

  /**
   * Cancel and failure both set ORDER_PAYMENT_FAIL, and only the toast text differs between them.
   */
  private fun paymentCancelledError() {
    Toast.makeText(context, R.string.payment_cancelled, Toast.LENGTH_SHORT).show()
    state.currentPage = CheckoutPage.ORDER_PAYMENT_FAIL
    emit()
  }

  private fun paymentFailedError() {
    Toast.makeText(context, R.string.payment_failure, Toast.LENGTH_SHORT).show()
    state.currentPage = CheckoutPage.ORDER_PAYMENT_FAIL
    emit()
  }

  /**
   * A ReplaySubject hands every state emitted so far to late subscribers.
   */
  override val observer: ReplaySubject<FoodieCheckoutState> get() = notifier

  override fun emit() {
    notifier.onNext(state)
  }
}
