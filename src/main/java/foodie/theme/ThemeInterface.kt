/*
 * Mixin for activities that applies the selected place's theme and the stored locale, and restarts
 * the activity after a theme update. Every method casts this to AppCompatActivity, so an
 * implementer of another type throws ClassCastException. Each access of sharedPrefsUtil makes a
 * new SharedPrefsUtil.
 */
package foodie.theme

import android.content.Intent
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import foodie.util.PlaceUtil
import foodie.util.SharedPrefsUtil
import java.util.Locale

interface ThemeInterface {

    fun checkTheme() {
        val activity = this as AppCompatActivity
        val placeUtil = PlaceUtil(activity)
        if (placeUtil.selectedPlace != null) {
            val place = placeUtil.selectedPlace!!
            val theme = placeUtil.getPlaceTheme(place)
            // Passing true lets the place style override attributes already set on the theme.
            activity.theme.applyStyle(theme.theme, true)
        }
    }

    fun checkThemeChange() {
        if (sharedPrefsUtil.themeUpdated) {
            // The flag is cleared before restarting; otherwise the new instance would see it and
            // restart again.
            sharedPrefsUtil.themeUpdated = false
            restartActivity()
        }
    }

    fun isThemeChanged(): Boolean {
        // Reads the flag without clearing it.
        return sharedPrefsUtil.themeUpdated
    }

    fun loadLanguage() {
        val activity = this as AppCompatActivity
        val language = sharedPrefsUtil.locale
        Locale.setDefault(language)
        val config = Configuration()
        config.locale = language
        activity.resources.updateConfiguration(config, activity.resources.displayMetrics)
    }

    fun restartActivity() {
        val activity = this as AppCompatActivity
        val intent = activity.intent
        // Reusing the original intent keeps its extras; both pending transitions are disabled so
        // the restart shows no animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        activity.finish()
        activity.overridePendingTransition(0, 0)
        activity.startActivity(intent)
        activity.overridePendingTransition(0, 0)
    }

    private val sharedPrefsUtil: SharedPrefsUtil
        get() = SharedPrefsUtil(this as AppCompatActivity)
}
