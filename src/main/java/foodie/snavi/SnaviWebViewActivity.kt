/*
 * Builds a full-screen WebView in code instead of inflating a layout, and closes at once when no
 * URL is passed under URL_KEY.
 */
package foodie.snavi

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the web page given in the "url" extra (e.g. a session relay URL) in a WebView. Links open
 * in the same view; Back goes back through the page history first.
 */
class SnaviWebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside this view rather than handing each
        // link to another app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)

        // This check runs after setContentView, so a missing extra finishes the activity before
        // any page is requested.
        val url = intent.getStringExtra(URL_KEY)
        if (url == null) {
            finish()
            return
        }
        webView.loadUrl(url)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        const val URL_KEY = "url"
    }
}
