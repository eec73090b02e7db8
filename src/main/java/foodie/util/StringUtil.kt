/*
 * Stateless helpers on the companion object that trim a URL to its path, convert numbers to and
 * from Finnish-formatted text, and render HTML as styled text.
 */
package foodie.util

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.TextUtils

import java.text.NumberFormat
import java.text.ParseException
import java.util.Locale

class StringUtil {

    companion object {

        fun getPathViaSplit(url: String): String {
            val arr = url.split("/".toRegex())
            val index = arr.indexOfLast { it != "" }
            return "/" + TextUtils.join("/", arr.take(index + 1).subList(3, arr.take(index + 1).size))
        }

        @Throws(ParseException::class)
        fun parseStringToInt(amount: String): Int {
            val nf = NumberFormat.getInstance(Locale("fi", "FI"))
            return nf.parse(amount).toInt()
        }

        fun parseStringToDouble(amount: String): Double {
            val nf = NumberFormat.getInstance(Locale("fi", "FI"))
            return nf.parse(amount).toDouble()
        }

        /**
         * Rounds to two decimals with a comma, so 3.456 becomes "3,46".
         */
        fun parseDoubleToString(amount: Double): String {
            val locale = Locale("fi","FI")
            return String.format(locale, "%.2f", amount)

        }

        fun fromHtml(source: String): Spanned {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(source)
            }

        }
    }

}
