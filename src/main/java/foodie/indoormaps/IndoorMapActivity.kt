/*
 * Shows a web page in a WebView, optionally beneath a product header whose image and title come
 * from the launching intent. onCreate reads the extras, then either hides the header or fills it,
 * and configures and loads the WebView. Links tapped in the page open in the same WebView. onStart
 * starts network monitoring, onStop unregisters the receiver, and connected() dismisses and clears
 * any connection snackbar.
 */
package foodie.indoormaps

import android.content.BroadcastReceiver
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.lordalio.Foodie.R
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso

import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.util.Util

class IndoorMapActivity : AppCompatActivity(), NetworkMonitorInterface {

    private var webView: WebView? = null
    override var connectionSnackbar: Snackbar? = null
    override var broadcastReceiver: BroadcastReceiver? = null
    private var hideProductLayout = false
    private var url: String? = null
    private var ean: String? = null
    private var bought = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.indoormap)

        // The extras are required; launching without them throws here.
        val extras = intent.extras!!
        url = extras.getString("url")
        hideProductLayout = extras.getBoolean("hideProductLayout", false)
        ean = extras.getString("ean", "")
        val name = extras.getString("name", "")
        val imageurl = extras.getString("imageurl", "")
        bought = extras.getBoolean("bought", false)

        if (hideProductLayout) {
            setIndoorMapWebView(hideProductLayout)
            findViewById<RelativeLayout>(R.id.productLayout).visibility = View.GONE
        } else {
            // Cookies are cleared only when the product header is shown.
            Util.clearCookies(this)
            setIndoorMapWebView(hideProductLayout)
            // Picasso loads the image asynchronously into the header image view.
            Picasso.with(this).load(imageurl).into(findViewById<View>(R.id.entryImage) as ImageView)
            findViewById<TextView>(R.id.entryTitle).text = name
        }
    }

    /**
     * JavaScript, the wide viewport and overlay scrollbars are set before url is loaded, so the
     * first page renders with them.
     */
    private fun setIndoorMapWebView(hideProductLayout: Boolean) {
        webView = findViewById<View>(R.id.webView) as WebView
        webView!!.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webView!!.settings.javaScriptEnabled = true
        webView!!.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webView!!.settings.useWideViewPort = true
        webView!!.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // Both overloads load the requested URL in this WebView and return true, so navigation
        // stays inside the activity. Older platform versions call the String overload.
        webView!!.webViewClient = (object : WebViewClient() {
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                view.loadUrl(request.url.toString())
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
            }
        })

        // Nothing is loaded when the url extra is absent.
        url?.let { webView!!.loadUrl(it) }
    }

    override fun onStart() {
        super.onStart()
        initNetworkMonitor()
    }

    override fun onStop() {
        super.onStop()
        // This pairs with initNetworkMonitor() in onStart, so each start is matched by one stop.
        unregisterReceiver(broadcastReceiver)
    }

    override fun connected() {
        // Repeated calls do nothing once the snackbar has been cleared.
        if (connectionSnackbar != null) {
            connectionSnackbar!!.dismiss()
            connectionSnackbar = null
        }
    }

}
