/*
 * Shows the app's label and version name under the About title in a single padded TextView that is
 * built in code, with no layout file.
 */
package foodie.about

import android.os.Bundle
import android.util.TypedValue
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.lordalio.Foodie.R

/**
 * The drawer's "About" screen: the app's name and version.
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.about_section)

        val appName = packageManager.getApplicationLabel(applicationInfo)
        // versionName can be null, so an empty string is used instead, and the text then ends with
        // a space after the name.
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        // Converts 16dp to whole pixels for the current screen; at a density of 2.0 this gives 32.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()

        setContentView(TextView(this).apply {
            text = "$appName $version"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setPadding(padding, padding, padding, padding)
        })
    }
}
