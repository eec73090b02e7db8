/*
 * Builds views for screens assembled in code, all from the context given at construction. Most
 * factories apply an app style by wrapping that context in a ContextThemeWrapper. Several also
 * attach one of the lazy LayoutParams fields, each created once per ViewUtil and then shared.
 */
package foodie.util

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.lordalio.Foodie.R

class ViewUtil(private val activity: Context) {

    /**
     * Created on first read and then reused, so every image view from getDefaultImageView holds
     * this same object; changing its size or margins through one view changes them for all.
     */
    val defaultLayoutParams: LinearLayout.LayoutParams by lazy {
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Same sizes as defaultLayoutParams but a separate instance, so changes to one do not reach
     * the other.
     */
    val defaultFullLayoutParams: LinearLayout.LayoutParams by lazy {
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    val defaultRelativeLayoutParams: RelativeLayout.LayoutParams by lazy {
        RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    val defaultRelativeLayoutParamsWrap: RelativeLayout.LayoutParams by lazy {
        RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    val defaultButtonParams: LinearLayout.LayoutParams by lazy {
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    val defaultViewGroupParams: LinearLayout.LayoutParams by lazy {
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun getDefaultLinearLayout(): LinearLayout {
        // With null attributes and a zero default style attribute, the wrapped theme is the only
        // source of the style's values.
        return LinearLayout(ContextThemeWrapper(activity, R.style.DefaultLayoutStyle), null, 0)
    }

    fun getDefaultScrollLayout(): ScrollView {
        return ScrollView(ContextThemeWrapper(activity, R.style.DefaultLayoutStyle), null, 0)
    }

    fun getDefaultFullLinearLayout(): LinearLayout {
        return LinearLayout(ContextThemeWrapper(activity, R.style.DefaultFullLayoutStyle), null, 0)
    }

    fun getDefaultRelativeLayout(): RelativeLayout {
        // Built on the plain context, so no style applies; its size comes only from the shared
        // defaultRelativeLayoutParams.
        val layout = RelativeLayout(activity)
        layout.layoutParams = defaultRelativeLayoutParams
        return layout
    }

    fun getDefaultImageView(): ImageView {
        val iv = ImageView(activity)
        iv.layoutParams = defaultLayoutParams
        return iv
    }

    fun getDefaultDarkButton(title: String): AppCompatButton {
        // The style reaches the button only through the wrapper's theme, and it has no layout
        // params until a parent supplies them.
        val button = AppCompatButton(ContextThemeWrapper(activity, R.style.PrismaGreenButton), null, 0)
        button.text = title
        return button
    }

    fun getDefaultLightButton(title: String): AppCompatButton {
        val button = AppCompatButton(ContextThemeWrapper(activity, R.style.DefaultWhiteButton), null, 0)
        button.text = title
        return button
    }

    fun getDefaultTitleTextView(title: String, isLight: Boolean): TextView {
        // isLight picks the light header style, otherwise the standard one; all title and body
        // text views share defaultViewGroupParams.
        val style = if(isLight) R.style.headerLight else R.style.header
        val textView = TextView(ContextThemeWrapper(activity, style), null, 0)
        textView.layoutParams = defaultViewGroupParams
        textView.text = title
        return textView

    }

    fun getDefaultBodyTextView(title: String, isLight: Boolean): TextView {
        val style = if(isLight) R.style.bodyLight else R.style.body
        val textView = TextView(ContextThemeWrapper(activity, style), null, 0)
        textView.layoutParams = defaultViewGroupParams
        textView.text = title
        return textView
    }
}
