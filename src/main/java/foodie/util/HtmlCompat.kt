/*
 * Parses an HTML string into a Spanned, using the flags overload with mode 0 (legacy) from API 24
 * and the older single-argument call below that level.
 */
package foodie.util

import android.os.Build
import android.text.Html
import android.text.Spanned

class HtmlCompat
{
    companion object
    {
        fun fromHtml(source: String): Spanned
        {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                Html.fromHtml(source, 0)
            }
            else
            {
                Html.fromHtml(source)
            }
        }
    }
}
