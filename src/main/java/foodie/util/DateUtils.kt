/*
 * Turns order and API dates into display text and compares instants with today's calendar day in
 * the device's default time zone. The day checks build today's midnight from Calendar.getInstance
 * and compare raw milliseconds against it.
 */
package foodie.util

import android.content.Context

import foodie.InternalConfig
import foodie.apiresponses.order.Order

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateUtils {

    /**
     * The order's delivery start as a relative day with time, e.g. "tomorrow 10:00"; "" when the
     * order has no delivery time.
     */
    fun getDisplayableDate(order: Order, context: Context): String {
        val startTime = order.deliveryStartTime ?: return ""
        return Util.format_time_with_intervals(context, Date(startTime), true, true)
    }

    /**
     * A yyyy-MM-dd date (as the API sends delivery dates) written with format; text that does not
     * parse is returned as is.
     */
    fun getDisplayableDate(date: String, context: Context, format: SimpleDateFormat): String {
        return try {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            // parse reads a leading date and ignores any text after it.
            val parsed = SimpleDateFormat("yyyy-MM-dd", InternalConfig.locale).parse(date)
            if (parsed != null) format.format(parsed) else date
        } catch (e: ParseException) {
            date
        }
    }

    fun isToday(date: Date): Boolean {
        val today = Calendar.getInstance()
        val other = Calendar.getInstance().apply { time = date }
        // Comparing year and day of year makes two instants on the same calendar day match at any
        // hour; both calendars use the default time zone.
        return today.get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * True when millis falls on a later day than today.
     */
    fun isDateGreaterThanToday(millis: Long): Boolean {
        // Example: with now at 23:59 today, a time of exactly 00:00 tomorrow equals
        // startOfTomorrow and counts as greater, while 23:59:59 today does not.
        val startOfTomorrow = startOfToday().apply { add(Calendar.DATE, 1) }
        return millis >= startOfTomorrow.timeInMillis
    }

    /**
     * True when millis falls on today or a later day.
     */
    fun isDateGreaterThanOrEqualToday(millis: Long): Boolean {
        return millis >= startOfToday().timeInMillis
    }

    private fun startOfToday(): Calendar {
        return Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }
}
