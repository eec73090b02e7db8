/*
 * Groups small Kotlin extensions for Android screens: keyboard control, system service lookup,
 * fragment replacement, text-change callbacks, resource and theme lookup, opening links and a
 * store listing, and mapping a boolean to view visibility, plus shared key constants for order
 * data. The three keyboard helpers go through getInputMethodManager and do nothing when no view
 * has focus. addStoreTransitionSection passes openGooglePlayWithSKaupatApp to the section it adds.
 */
package foodie.extensions

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.Intent.ACTION_VIEW
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import foodie.stores.StoreTransitionSectionAdapter
import foodie.util.Util
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

const val ORDER_INTENT_KEY = 100
const val ORDER_KEY = "order_key"
const val ORDER_POSITION_KEY = "order_position_key"
const val PREVIOUS_STORE_GUID_KEY = "previous_store_guid"
const val ORDER_SAVE_KEY = "order_save_key"

fun Activity.hideKeyboard() {
    val view = currentFocus ?: return

    // Setting ALWAYS_HIDDEN also keeps the keyboard closed when the window regains focus, which
    // hideKeyboardOnce does not do.
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    getInputMethodManager()?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

fun Activity.hideKeyboardOnce() {
    val view = currentFocus ?: return

    // No flags are passed, so the hide is not limited to implicitly shown keyboards.
    getInputMethodManager()?.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Activity.showKeyboard() {
    val view = currentFocus ?: return

    getInputMethodManager()?.showSoftInput(view, 0)
}

fun Activity.getInputMethodManager(): InputMethodManager? {
    return getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
}

fun Context.getAlarmManager() = getSystemService(Context.ALARM_SERVICE) as AlarmManager

fun Context.getNotificationManager() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

// Example usage: replaceFragment(R.id.mainContainer, LoopFragment())
fun FragmentActivity.replaceFragment(@IdRes container: Int,
                                     fragment: Fragment,
                                     addToBackStack: Boolean = false,
                                     tag: String? = null) {
    // The replace and the optional back-stack entry are set inside apply and then committed. The
    // entry has no name, so Back simply reverses this swap.
    supportFragmentManager.beginTransaction().apply {
        replace(container, fragment, tag)
        if (addToBackStack) {
            addToBackStack(null)
        }
    }.commit()
}

/**
 * crossinline lets the lambda run inside the anonymous TextWatcher. It receives the whole text
 * after every change, while the other two callbacks do nothing.
 */
inline fun EditText.afterTextChanged(crossinline afterTextChanged: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            // NOP
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            // NOP
        }
    })
}

fun Context.getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

fun Context.getDrawableCompat(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(this, id)

/**
 * With resolveRefs true, theme references are followed to the final value, so data holds the color
 * itself. A caller may pass its own TypedValue to reuse it.
 */
fun Context.getColorFromAttr(@AttrRes attrColor: Int,
                                      typedValue: TypedValue = TypedValue(),
                                      resolveRefs: Boolean = true): Int {
    theme.resolveAttribute(attrColor, typedValue, resolveRefs)
    return typedValue.data
}

fun Context.dpToPx(dp: Int): Int {
    return Util.convertDpToPx(this, dp)
}

fun Context.openLink(uri: Uri) {
    startActivity(Intent(ACTION_VIEW, uri))
}

/**
 * The market: URI needs a store app to handle it. When none does, ActivityNotFoundException sends
 * the user to the web listing of the same app instead.
 */
fun Context.openGooglePlayWithSKaupatApp() {
    try {
        startActivity(Intent(ACTION_VIEW, Uri.parse("market://details?id=fi.sok.skaupat")))
    } catch (exception: ActivityNotFoundException) {
        // No Play Store app installed, fall back to the web store
        startActivity(Intent(ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=fi.sok.skaupat")))
    }
}

/**
 * Appends a new section whose callback opens the store listing, and returns it so the caller can
 * keep a handle on it.
 */
fun Activity.addStoreTransitionSection(sectionedAdapter: SectionedRecyclerViewAdapter): StoreTransitionSectionAdapter {
    val storeTransitionSectionAdapter = StoreTransitionSectionAdapter { openGooglePlayWithSKaupatApp() }
    sectionedAdapter.addSection(storeTransitionSectionAdapter)
    return storeTransitionSectionAdapter
}

/**
 * false maps to GONE, not INVISIBLE, so the hidden view also frees its layout space.
 */
fun Boolean.toViewVisibility() = if (this) View.VISIBLE else View.GONE
