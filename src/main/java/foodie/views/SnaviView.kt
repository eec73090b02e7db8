/*
 * Hosts a WebView that loads a bundled HTML page with JavaScript enabled and a
 * JavaScriptInterface, built from the activity and the access token, exposed to page scripts as
 * "Android". Each navigation the page starts is intercepted: URLs that java.net.URL can parse are
 * mapped by path to an ActionUtil action, and the rest are loaded in the WebView.
 */
package foodie.views

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import foodie.InternalConfig
import foodie.support.JavaScriptInterface
import foodie.util.ActionUtil
import foodie.util.StringUtil

import com.lordalio.Foodie.R

import java.net.MalformedURLException
import java.net.URL

class SnaviView(context: Context, token: String) : RelativeLayout(context) {

    /**
     * Must be an Activity; init uses it immediately, so another context fails during construction.
     */
    private val activity: Activity by lazy { context as Activity }
    private val accessToken: String by lazy { token }
    private val actionUtil: ActionUtil by lazy {ActionUtil(activity)}

    private var webView: WebView? = null
    private val snaviBaseUrl: String by lazy { InternalConfig.S_NAVI_BASE }

    init {
        inflate()
    }
    private fun inflate() {
        LayoutInflater.from(activity).inflate(R.layout.s_navi_view, this, true)
        webView = findViewById(R.id.s_navi_web)
        webView!!.settings.javaScriptEnabled = true
        // Registered before the page load below so the page's scripts can reach the bridge.
        webView!!.addJavascriptInterface(JavaScriptInterface(activity, accessToken), "Android")
        webView!!.loadUrl("file:///android_asset/s.html")
        webView!!.webViewClient = object : WebViewClient() {
            // Both branches return true, so the WebView never follows a link on its own. A
            // parsable URL goes to handleUri and is not loaded, while one that throws
            // MalformedURLException, such as a scheme java.net.URL has no handler for, is loaded
            // here explicitly.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                try {
                    val uri = URL(url)
                    handleUri(uri)
                    return true
                } catch (ex: MalformedURLException) {
                    ex.printStackTrace()
                }
                view.loadUrl(url)
                return true
            }
            override fun onPageFinished(view: WebView, url: String) {
            }
        }
    }


    private fun handleUri(uri: URL) {
        val host = uri.host
        // A null path becomes an empty string so the comparisons below never see null.
        val path = uri.path ?:""
        // Branches are tried top to bottom with case-sensitive comparisons. The first five need an
        // exact path match, while profile and logout only need the path to contain the segment, so
        // a path holding both goes to the profile branch.
        when {
            path.contentEquals(actionUtil.pathOrderListing) -> {
                actionUtil.initAction(actionUtil.pathOrderListing)
            }

            path.contentEquals(actionUtil.pathFavoriteProducts) -> {
                actionUtil.initAction(actionUtil.pathFavoriteProducts)
            }

            path.contentEquals(actionUtil.pathSavedShoppinglist) -> {
                actionUtil.initAction(actionUtil.pathSavedShoppinglist)
            }

            // The favourite-recipes path opens the same action as the recipes path.
            path.contentEquals(actionUtil.pathRecipes) || path.contentEquals(actionUtil.pathRecipesFav) -> {
                actionUtil.initAction(actionUtil.pathRecipes)
            }

            path.contentEquals(actionUtil.pathStores) -> {
                actionUtil.initAction(actionUtil.pathStores)
            }

            path.contains(actionUtil.pathProfile, false) -> {
                val uriString = uri.toString()
                // Profile sub-pages are matched against a path taken from the whole URI string,
                // the first match winning, with the plain profile action as the fallback.
                val pathFromUriString = StringUtil.getPathViaSplit(uriString)

                if (pathFromUriString.contains(actionUtil.pathProfileDeliveryAddress, false)) {
                    actionUtil.initAction(actionUtil.pathProfileDeliveryAddress)
                } else if (pathFromUriString.contains(actionUtil.pathProfileFoodPreferences, false)) {
                    actionUtil.initAction(actionUtil.pathProfileFoodPreferences)
                } else if (pathFromUriString.contains(actionUtil.pathProfileFamilySharing, false)) {
                    actionUtil.initAction(actionUtil.pathProfileFamilySharing)
                } else if (pathFromUriString.contains(actionUtil.pathProfileMarketing, false)) {
                    actionUtil.initAction(actionUtil.pathProfileMarketing)
                } else if (pathFromUriString.contains(actionUtil.pathProfileBasicInfo, false)) {
                    actionUtil.initAction(actionUtil.pathProfileBasicInfo)
                } else {
                    actionUtil.initAction(actionUtil.pathProfile)
                }
            }

            path.contains(actionUtil.pathLogout, false) -> {
                actionUtil.initAction(actionUtil.pathLogout)
            }

            else -> {
                // Unmatched URLs pass their full string, not just the path, to initAction.
                actionUtil.initAction(uri.toString())
            }
        }


    }
}
