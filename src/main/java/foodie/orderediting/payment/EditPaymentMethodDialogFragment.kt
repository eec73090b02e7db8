/*
 * Lets the user change an order's payment method in a bottom sheet, or completes a pending online
 * payment in an embedded web view. newInstance packs the order, theme and optional checkout URL
 * into the arguments and keeps the refresh callback as a plain field; onViewCreated reads them
 * back, builds the view model and attaches this fragment to it as its View. With a checkout URL
 * the sheet goes straight to the web view; otherwise onPaymentOptionsReceived builds three
 * selectable cards (online, pay on delivery, invoice) and save sends the highlighted one to the
 * view model. In the web view every navigation is intercepted and matched by path, so a success or
 * failure redirect finalizes the session by its sessionId, and closeView runs the refresh callback
 * before dismissing.
 */
package foodie.orderediting.payment

import android.app.Dialog
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.lordalio.Foodie.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import foodie.apiresponses.foodieCheckout.PaymentMethods
import foodie.apiresponses.order.Order
import foodie.apiresponses.store.PlaceTheme
import foodie.checkout.FoodiePaymentOptions
import foodie.util.FoodieApiUtil
import foodie.util.FoodieImageUtil

class EditPaymentMethodDialogFragment : BottomSheetDialogFragment(), EditPaymentMethodInterface.View {
    companion object {
        private const val ARG_ORDER = "order"
        private const val ARG_PLACE_THEME = "place_theme"
        private const val ARG_CHECKOUT_URL = "checkout_url"
        /**
         * Only the order, theme and URL go into the Bundle; the callback is set as a field, so a
         * fragment the system recreates from its arguments has no callback, which is why closeView
         * checks isInitialized. placeTheme follows a defaulted parameter, so a caller that omits
         * checkoutUrl must name the later arguments.
         */
        fun newInstance(
            order: Order,
            checkoutUrl: String? = null,
            placeTheme: PlaceTheme,
            refreshRequired: () -> Unit
        ): EditPaymentMethodDialogFragment {
            val args = Bundle().apply {
                putSerializable(ARG_ORDER, order)
                putSerializable(ARG_PLACE_THEME, placeTheme)
                putString(ARG_CHECKOUT_URL, checkoutUrl)
            }
            return EditPaymentMethodDialogFragment().apply {
                arguments = args
                this.refreshRequired = refreshRequired
            }
        }
    }

    /**
     * Filled from the arguments in onViewCreated and applyPlaceTheme; they must not be read before
     * onViewCreated runs.
     */
    lateinit var order: Order
    lateinit var placeTheme: PlaceTheme
    var checkoutUrl: String? = null

    private lateinit var viewModel: EditPaymentMethodInterface.ViewModel
    lateinit var refreshRequired: () -> Unit
    /**
     * Assigned either by the id match in onViewCreated or by updatePaymentOptions; it must hold a
     * value before onPaymentOptionsReceived or the save click reads it.
     */
    private lateinit var selectedPaymentMethod: FoodiePaymentOptions

    /**
     * Once the sheet is shown, its peek height is set to the full screen height in pixels. For
     * example, a 2400 px tall screen gives a peek of 2400, so the sheet opens at full height
     * instead of half-collapsed. If the material bottom-sheet frame is not found, nothing changes.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener { dialogInterface ->
            val d = dialogInterface as BottomSheetDialog
            val bottomSheet =
                d.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let {
                val behavior = BottomSheetBehavior.from(it)

                val displayMetrics = Resources.getSystem().displayMetrics
                val peekHeight = displayMetrics.heightPixels
                behavior.peekHeight = peekHeight
            }
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This flag is set on the host activity's window, not the dialog's own window; it goes
        // with the hardware layer the payment web view is given in loadWeb.
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        return inflater.inflate(R.layout.edit_payment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // applyPlaceTheme runs first and uses view!!, which is already set at this point because
        // onViewCreated receives the inflated view.
        applyPlaceTheme()
        order = (arguments?.getSerializable(ARG_ORDER) as Order)
        checkoutUrl = arguments?.getString(ARG_CHECKOUT_URL)

        // The view model is attached before the branch below because both paths need it: the web
        // view path calls finalizeOrder or finalizeOrderWithError through it.
        viewModel = EditPaymentMethodViewModel(activity!!, FoodieApiUtil(activity!!))
        viewModel.attachView(this)

        // a given checkout URL means the payment still has to be completed in the web view
        if (!checkoutUrl.isNullOrEmpty()) {
            // This early return skips load and the click listeners; the save and cancel buttons
            // are hidden by showPaymentView in any case.
            hideLoadingIndicator()
            showPaymentView(checkoutUrl!!)
            return
        }

        // The loop does not break, so if several options share the order's id, the last one wins.
        // If none matches, selectedPaymentMethod stays unassigned.
        for (payments in FoodiePaymentOptions.values()) {
            if (payments.id.equals(order.paymentMethod)) {
                selectedPaymentMethod = payments
            }
        }

        viewModel.load(order)

        view.findViewById<ImageView>(R.id.cancelIv).setOnClickListener {
            this.dismiss()
        }

        view.findViewById<TextView>(R.id.saveBtn).setOnClickListener {
            viewModel.changeOrderPaymentMethod(order, selectedPaymentMethod)
        }
    }

    /**
     * The top bar always takes the main color. The save text color and the tinted close icon are
     * applied only when the theme does not restrict itself to the main color.
     */
    private fun applyPlaceTheme() {
        placeTheme = arguments?.getSerializable(ARG_PLACE_THEME) as PlaceTheme
        view!!.findViewById<RelativeLayout>(R.id.editPaymentTopBarRlt).setBackgroundColor(placeTheme.mainColor)
        if (!placeTheme.useMainColorOnly) {
            view!!.findViewById<TextView>(R.id.saveBtn).setTextColor(placeTheme.secondaryColor)
            view!!.findViewById<ImageView>(R.id.cancelIv).setImageDrawable(
                FoodieImageUtil.getTextColorTintedImage(
                    context!!,
                    R.drawable.ic_close
                )
            )
        }
    }

    override fun onPaymentOptionsReceived(paymentMethods: PaymentMethods) {
        // All three containers are emptied first, so a repeated call rebuilds the rows instead of
        // appending duplicates.
        view!!.findViewById<LinearLayout>(R.id.onlinePaymentLlt).removeAllViews()
        view!!.findViewById<LinearLayout>(R.id.cashOnDeliveryLlt).removeAllViews()
        view!!.findViewById<LinearLayout>(R.id.invoicePaymentLlt).removeAllViews()

        view!!.findViewById<View>(R.id.paymentMethodsView).visibility = View.VISIBLE

        // Online payment options
        if (paymentMethods.online.isNotEmpty()) {

            // online payment is not offered when the slot is more than seven days in the future
            if (!viewModel.isSlotMoreThanSevenDaysInFuture(order)) {
                for (paymentMethod in paymentMethods.online) {
                    // With a null root the attachToRoot flag has no effect: the row is returned
                    // detached, and its XML root layout params are not applied until addView.
                    val defaultInflaterView = LayoutInflater.from(context).inflate(R.layout.foodie_checkout_payment_method_row, null, true)
                    val defaultOptionName = defaultInflaterView.findViewById<TextView>(R.id.paymentMethodName)
                    defaultOptionName.text = paymentMethod.name
                    defaultInflaterView.findViewById<ImageView>(R.id.paymentTypeIv).apply {
                        // Online rows use the method's name for both the icon and the label, while
                        // the delivery and invoice rows below use the type for the icon and a
                        // label built by the view model.
                        setImageResource(viewModel.getPaymentTypeImage(paymentMethod.name))
                    }

                    view!!.findViewById<LinearLayout>(R.id.onlinePaymentLlt).addView(defaultInflaterView)
                }

                view!!.findViewById<CardView>(R.id.onlinePaymentCv).setOnClickListener {
                    updatePaymentOptions(FoodiePaymentOptions.ONLINE)
                }
                view!!.findViewById<CardView>(R.id.onlinePaymentCv).visibility = View.VISIBLE
            } else {
                // An online option that exists is still hidden when the order's slot is more than
                // seven days away, so it cannot be picked.
                view!!.findViewById<CardView>(R.id.onlinePaymentCv).visibility = View.GONE
            }
        } else {
            view!!.findViewById<CardView>(R.id.onlinePaymentCv).visibility = View.GONE
        }

        // Pay on delivery (POD) option
        if (paymentMethods.onDelivery.isNotEmpty()) {
            for (paymentMethod in paymentMethods.onDelivery) {
                val podOptionInflaterView = LayoutInflater.from(context).inflate(R.layout.foodie_checkout_payment_method_row, null, true)
                podOptionInflaterView.findViewById<ImageView>(R.id.paymentTypeIv).apply {
                    setImageResource(viewModel.getPaymentTypeImage(paymentMethod.type))
                }
                podOptionInflaterView.findViewById<TextView>(R.id.paymentMethodName).apply {
                    // Delivery rows pass null where invoice rows pass the order's invoice number.
                    text = viewModel.getPaymentTypeString(paymentMethod, null)
                }
                view!!.findViewById<LinearLayout>(R.id.cashOnDeliveryLlt).addView(podOptionInflaterView)
            }
            view!!.findViewById<CardView>(R.id.cashOnDeliveryCv).setOnClickListener {
                updatePaymentOptions(FoodiePaymentOptions.PAY_ON_DELIVERY)
            }
            view!!.findViewById<CardView>(R.id.cashOnDeliveryCv).visibility = View.VISIBLE
        } else {
            view!!.findViewById<CardView>(R.id.cashOnDeliveryCv).visibility = View.GONE
        }

        // Invoice payment option
        if (!paymentMethods.invoice.isNullOrEmpty()) {
            // Unlike the other two cards, the invoice card gets no click listener, so it is
            // highlighted only when it is the order's current method.
            paymentMethods.invoice?.forEach { paymentMethod ->
                val invoiceOptionInflaterView = LayoutInflater.from(context).inflate(R.layout.foodie_checkout_payment_method_row, null, true)
                invoiceOptionInflaterView.findViewById<ImageView>(R.id.paymentTypeIv).apply {
                    setImageResource(viewModel.getPaymentTypeImage(paymentMethod.type))
                }
                invoiceOptionInflaterView.findViewById<TextView>(R.id.paymentMethodName).apply {
                    text = viewModel.getPaymentTypeString(paymentMethod, order.invoiceNumber)
                }
                view!!.findViewById<LinearLayout>(R.id.invoicePaymentLlt).addView(invoiceOptionInflaterView)
            }
            view!!.findViewById<CardView>(R.id.invoicePaymentCv).visibility = View.VISIBLE
        } else {
            view!!.findViewById<CardView>(R.id.invoicePaymentCv).visibility = View.GONE
        }

        // After the cards are rebuilt, the preselected card is highlighted again. For example, an
        // order whose paymentMethod matches PAY_ON_DELIVERY gets the pink border on the delivery
        // card.
        updatePaymentOptions(selectedPaymentMethod)
    }

    /**
     * Stores the choice and gives only the matching card the pink border; the other two get the
     * plain white drawable. An option that is none of the three leaves all three cards white.
     */
    private fun updatePaymentOptions(paymentType: FoodiePaymentOptions) {
        selectedPaymentMethod = paymentType

        // ONLINE payment option
        view!!.findViewById<CardView>(R.id.onlinePaymentCv).background =
            if (paymentType === FoodiePaymentOptions.ONLINE) ContextCompat.getDrawable(
                context!!,
                R.drawable.pink_border_white
            ) else ContextCompat.getDrawable(context!!, R.drawable.white_drawable)

        // PAY ON DELIVERY payment option
        view!!.findViewById<CardView>(R.id.cashOnDeliveryCv).background =
            if (paymentType === FoodiePaymentOptions.PAY_ON_DELIVERY) ContextCompat.getDrawable(
                context!!,
                R.drawable.pink_border_white
            ) else ContextCompat.getDrawable(context!!, R.drawable.white_drawable)

        // INVOICE payment option
        view!!.findViewById<CardView>(R.id.invoicePaymentCv).background =
            if (paymentType === FoodiePaymentOptions.INVOICE) ContextCompat.getDrawable(
                context!!,
                R.drawable.pink_border_white
            ) else ContextCompat.getDrawable(context!!, R.drawable.white_drawable)
    }

    /**
     * The save and cancel buttons are hidden while the payment page is shown, so the sheet is left
     * through the redirect handling or by closeView.
     */
    override fun showPaymentView(redirectUrl: String) {
        loadWeb(redirectUrl)
        // we hide the save button
        view!!.findViewById<TextView>(R.id.saveBtn).visibility = View.GONE
        // we hide the cancel button
        view!!.findViewById<ImageView>(R.id.cancelIv).visibility = View.GONE
    }

    override fun closeView(refreshRequired: Boolean) {
        // The callback runs only when the caller asks for a refresh and newInstance actually set
        // it; the dialog is dismissed in either case.
        if (refreshRequired && this::refreshRequired.isInitialized) {
            this.refreshRequired.invoke()
        }
        dismiss()
    }

    override fun showLoadingIndicator() {
        // This also hides the options panel, and hideLoadingIndicator does not bring it back; only
        // onPaymentOptionsReceived makes it visible again. The safe calls make both methods do
        // nothing once the view is gone.
        view?.findViewById<View>(R.id.progressLoader)?.setVisibility(View.VISIBLE)
        view?.findViewById<View>(R.id.paymentMethodsView)?.setVisibility(View.GONE)
    }

    override fun hideLoadingIndicator() {
        view?.findViewById<View>(R.id.progressLoader)?.setVisibility(View.GONE)
    }

    private fun loadWeb(paymentUrl: String) {
        view!!.findViewById<WebView>(R.id.paymentWebView).visibility = View.VISIBLE
        view!!.findViewById<View>(R.id.paymentMethodsView).setVisibility(View.GONE)

        // Cache and history are cleared so that no earlier payment page is served again or reached
        // with back navigation. JavaScript and DOM storage are turned on for the payment page, and
        // the user agent is replaced by a fixed string.
        view!!.findViewById<WebView>(R.id.paymentWebView).clearCache(true)
        view!!.findViewById<WebView>(R.id.paymentWebView).clearHistory()
        view!!.findViewById<WebView>(R.id.paymentWebView).settings.domStorageEnabled = true
        view!!.findViewById<WebView>(R.id.paymentWebView).settings.loadWithOverviewMode = true
        view!!.findViewById<WebView>(R.id.paymentWebView).settings.javaScriptEnabled = true
        view!!.findViewById<WebView>(R.id.paymentWebView).settings.useWideViewPort = true
        view!!.findViewById<WebView>(R.id.paymentWebView).settings.builtInZoomControls = true
        view!!.findViewById<WebView>(R.id.paymentWebView).settings.pluginState = WebSettings.PluginState.ON
        view!!.findViewById<WebView>(R.id.paymentWebView).settings.userAgentString = "Android WebView"
        view!!.findViewById<WebView>(R.id.paymentWebView).scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        view!!.findViewById<WebView>(R.id.paymentWebView).setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // The client is installed before loadUrl, so the first redirect is already intercepted.
        view!!.findViewById<WebView>(R.id.paymentWebView).webViewClient = object : WebViewClient() {
            @SuppressWarnings("deprecation")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Only the String overload is overridden. It always returns true, so the web view
                // never follows a link by itself; an unmatched URL is loaded again explicitly by
                // checkUrlInterception.
                return checkUrlInterception(view, url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                hideLoadingIndicator()
                // The outer fragment's view is used here because the parameter named view shadows
                // it. Invalidating the web view forces a redraw once the page has loaded.
                this@EditPaymentMethodDialogFragment.view?.findViewById<WebView>(R.id.paymentWebView)?.invalidate()
            }

            @SuppressWarnings("deprecation")
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // The loader is hidden on a load error, but no message is shown.
                hideLoadingIndicator()
                super.onReceivedError(view, request, error)
            }
        }
        view!!.findViewById<WebView>(R.id.paymentWebView).loadUrl(paymentUrl)
    }

    /**
     * Checks run in order and the first match wins. "failure" has no leading slash, so it matches
     * any path containing it, such as "/paymentfailure". Success is tested last, so a path
     * containing both "failure" and "/paymentsuccess" counts as a failure. Any other URL is passed
     * to loadUrl and true is returned.
     */
    private fun checkUrlInterception(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        return if (uri?.path?.contains("/paymentcanceled") == true) {
            finalizeWithError(uri)
            paymentCancelledError()
            true
        } else if (uri?.path?.contains("/paymentfailed") == true) {
            finalizeWithError(uri)
            paymentFailedError()
            true
        } else if (uri?.path?.contains("failure") == true) {
            finalizeWithError(uri)
            paymentFailedError()
            true
        } else if (uri?.path?.contains("/paymentsuccess") == true) {
            finalize(uri)
            true
        } else {
            view.loadUrl(url)
            true
        }
    }

    private fun finalize(uri: Uri?) {
        // The query parameter name is case-sensitive. Without a sessionId nothing is sent, and
        // because the interception returned true, the web view stays on the previous page.
        val sessionId = uri?.getQueryParameter("sessionId")
        sessionId?.let {
            viewModel.finalizeOrder(sessionId)
        }
    }

    /** in case of cancel/failure **/
    private fun finalizeWithError(uri: Uri?) {
        val sessionId = uri?.getQueryParameter("sessionId")
        sessionId?.let {
            viewModel.finalizeOrderWithError(sessionId)
        }
    }

    private fun paymentCancelledError() {
        showError(getString(R.string.payment_cancelled))
    }

    private fun paymentFailedError() {
        showError(getString(R.string.payment_failure))
    }

    override fun showError(errorString: String) {
        // An empty message falls back to the generic action error string.
        if (errorString.isEmpty())
            Toast.makeText(context, R.string.error_perform_action, Toast.LENGTH_SHORT).show()
        else
            Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show()
    }
}
