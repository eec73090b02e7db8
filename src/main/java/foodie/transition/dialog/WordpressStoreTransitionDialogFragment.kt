/*
 * Shows caller-supplied HTML in a WebView dialog that fades in. newInstance stores the HTML in the
 * arguments. onCreateView inflates the layout and loads the css block plus that HTML, and
 * onViewCreated then sets up the close icon and starts the fade. The WebView client makes the
 * close icon visible once the page is drawn, and turns every link navigation into a call to
 * openGooglePlayWithSKaupatApp instead of loading the target.
 */
package foodie.transition.dialog

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView

import androidx.fragment.app.DialogFragment
import androidx.webkit.WebViewClientCompat

import com.lordalio.Foodie.R

import foodie.extensions.openGooglePlayWithSKaupatApp

class WordpressStoreTransitionDialogFragment : DialogFragment() {

    companion object {

        private const val CONTENT_KEY = "content"

        fun newInstance(htmlContent: String): WordpressStoreTransitionDialogFragment {
            val fragment = WordpressStoreTransitionDialogFragment()
            val args = Bundle().apply {
                putSerializable(CONTENT_KEY, htmlContent)
            }

            fragment.arguments = args
            return fragment
        }

        /**
         * Put in front of every page. It forces images to full width with auto height, narrows
         * those with class size-full to 70%, and sets the h1 size and font.
         */
        private val css = """
                    <style>
                    
                    @font-face {
                        font-family: 'FuturaPT-Medium';
                        src: local('FuturaPT-Medium'), url('FTN55.otf');
                        format('opentype');
                    }

                    h1 {
                        font-size: 5rem !important;
                        font-family: 'FuturaPT-Medium' !important;
                    }

                    img {
                        display: block;
                        width: 100% !important;
                        margin-left: auto;
                        margin-right: auto;
                        height: auto !important;
                    }

                    img.size-full {
                        width: 70% !important;
                    }
        
                    </style>
                """
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.store_transition_wordpress_dialog, container, false)
        // This runs inside onCreateView, before onViewCreated, so the page is already loading
        // while the close handler and the fade are set up.
        setupWebView(layout.findViewById(R.id.webView))

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.close).setOnClickListener {
            this@WordpressStoreTransitionDialogFragment.dismiss()
        }

        startAnimation()
    }

    private fun setupWebView(webView: WebView) {
        // Together these make the page use a wide viewport and zoom out so its full width fits the
        // view.
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        // newInstance stored the HTML with putSerializable, and getString returns it because it is
        // a String; a missing argument throws while the view is created.
        val content = arguments?.getString(CONTENT_KEY)
                ?: throw IllegalArgumentException("Content should be a non-null html string!")

        // The style block comes first so its rules apply to all of the content.
        webView.loadDataWithBaseURL(null, css + content, "text/html", "UTF-8", null)

        webView.webViewClient = object : WebViewClientCompat() {

            // Fires when the new page's content is about to be drawn, so the close icon appears
            // together with the content.
            override fun onPageCommitVisible(view: WebView, url: String) {
                showCloseButton()
            }

            // Returning true stops the WebView from navigating itself; each link the page opens
            // calls openGooglePlayWithSKaupatApp instead, or does nothing if the fragment is
            // detached.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                context?.let {
                    it.openGooglePlayWithSKaupatApp()
                }

                return true
            }
        }
    }

    private fun showCloseButton() {
        // view is null if the fragment's view has been destroyed, and then nothing changes.
        view?.let { v ->
            try {
                v.findViewById<ImageView>(R.id.close)?.visibility = View.VISIBLE
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    private fun startAnimation() {
        // With no dialog or window the fade is skipped. Otherwise the whole window goes from
        // transparent to opaque over 1500 ms, starting slowly and speeding up.
        dialog?.window?.decorView?.let {
            ObjectAnimator.ofPropertyValuesHolder(it,
                    PropertyValuesHolder.ofFloat("alpha", 0f, 1f)).setDuration(1500).run {
                interpolator = AccelerateInterpolator()
                start()
            }
        }
    }
}
