/*
 * Shows a login page in a WebView and, once navigation reaches the auth page, passes the page's
 * `code` query value to ExternalAuthFragment. onCreate loads the target URL from the intent, and
 * the WebViewClient intercepts each navigation. On the auth page, splitQuery pulls the first
 * `code` value out of the URL, the back stack is emptied and the fragment is placed in
 * fragment_container. Page callbacks hide the progress loader and show optional HTML extra info on
 * other pages. The network monitor is started in onStart and its receiver is unregistered in
 * onStop, so these calls come in pairs.
 */
package foodie.login

import android.content.BroadcastReceiver
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.lordalio.Foodie.R
import com.google.android.material.snackbar.Snackbar
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import foodie.activityInterfaces.NetworkMonitorInterface
import foodie.theme.ThemeInterface
import foodie.util.HtmlCompat
import foodie.util.Util

import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLDecoder
import java.util.LinkedList

class LoginActivity : RxAppCompatActivity(), ThemeInterface, NetworkMonitorInterface {
    override var connectionSnackbar: Snackbar? = null
    override var broadcastReceiver: BroadcastReceiver? = null
    private var webView: WebView? = null

    override fun onStart() {
        super.onStart()
        initNetworkMonitor()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_view)
        val targetUrl = intent.extras?.getString(TARGET_URL_KEY)
            ?: throw IllegalArgumentException("Auth url should be non-null!")
        // Cookies, cache and history are cleared before the first load, so the page starts without
        // earlier WebView state.
        Util.clearCookies(this)
        webView = findViewById(R.id.webView)
        webView!!.clearCache(true)
        webView!!.clearHistory()
        webView!!.settings.javaScriptEnabled = true
        webView!!.loadUrl(targetUrl)
        // Each navigation returns true, so URLs that are not the auth page are loaded again in
        // this same view instead of being passed to another app.
        webView!!.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                try {
                    val targetUri = URL(url)
                    // isAuthPage parses the string again, while splitQuery reads targetUri from
                    // the line above.
                    if (isAuthPage(url)) {
                        // Only the first code value is used. Without one, the page loads normally
                        // in this view.
                        val code = splitQuery(targetUri)["code"]?.firstOrNull() ?: run {
                            view.loadUrl(url)
                            return true
                        }
                        val args = Bundle()
                        args.putString("code", code)
                        val externalAuthenticationFragment = ExternalAuthFragment()
                        externalAuthenticationFragment.arguments = args
                        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back
                        // stack entry, so the auth fragment is the only one left.
                        supportFragmentManager.popBackStack(
                            null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE
                        )
                        supportFragmentManager.beginTransaction()
                            .replace(
                                R.id.fragment_container,
                                externalAuthenticationFragment,
                                ""
                            ).commit()
                        findViewById<TextView>(R.id.extraInfoView).visibility =
                            View.GONE
                        return true
                    }
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                view.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                loadLanguage()
                // onPageCommitVisible exists only from API 23. On API 22 and lower, the loader and
                // extra info are updated when the page finishes instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        updateView(url)
                }
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                updateView(url)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
    }

    override fun onBackPressed() {
        // Back goes through the WebView's history first, and only then leaves the activity.
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun isAuthPage(urlString: String?): Boolean {
        // A null string is never an auth page. Only the host and path are compared, so scheme,
        // port and query make no difference. A string that is not a valid URL throws
        // MalformedURLException to the caller.
        urlString ?: return false
        val url = URL(urlString)
        return url.host == "app.grocer.example" && url.path == "/auth"
    }

    private fun updateView(url: String?) {
        findViewById<View>(R.id.progressLoader).visibility = View.GONE
        // Extra info is shown only on pages that are not the auth page, and only when the intent
        // supplied it.
        if (!isAuthPage(url)) {
            intent.extras?.getString(EXTRA_INFO_KEY)?.let(
                this::showExtraInfo
            )
        }
    }

    private fun showExtraInfo(extraInfo: String) {
        findViewById<TextView>(R.id.extraInfoView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.extraInfoView).text = HtmlCompat.fromHtml(extraInfo)
        // LinkMovementMethod makes links in the rendered HTML clickable.
        findViewById<TextView>(R.id.extraInfoView).movementMethod =
            LinkMovementMethod.getInstance()
    }

    companion object {
        const val TARGET_URL_KEY = "target_url"
        const val EXTRA_INFO_KEY = "extra_info"
        @Throws(UnsupportedEncodingException::class)
        fun splitQuery(url: URL): Map<String, List<String>> {
            val queryPairs = LinkedHashMap<String, MutableList<String>>()
            val query = url.query ?: return queryPairs
            // dropLastWhile removes the empty pieces left by trailing '&' characters.
            val pairs = query.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (pair in pairs) {
                val idx = pair.indexOf("=")
                val key = if (idx > 0) URLDecoder.decode(pair.substring(0, idx), "UTF-8") else pair
                if (!queryPairs.containsKey(key)) {
                    queryPairs[key] = LinkedList()
                }
                val value = if (idx > 0 && pair.length > idx + 1)
                    URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
                else
                    null
                if (value != null) {
                    queryPairs[key]?.add(value)
                }
            }
            return queryPairs
        }
    }
}
