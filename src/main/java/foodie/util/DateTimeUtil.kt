/*
 * Parses server timestamps of the form "yyyy-MM-dd HH:mm:ss Z" and renders delivery-slot dates and
 * times in Finnish locale and Helsinki time. It also sorts slots by start instant. One shared
 * formatter does all parsing, and the offset in each string fixes the instant. Output formatters
 * are switched to the Helsinki zone before formatting.
 */
package foodie.util

import foodie.apiresponses.checkout.Slot as CheckoutSlot
import foodie.apiresponses.foodieCheckout.DeliverySlotObject
import foodie.apiresponses.foodieCheckout.Slot
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Comparator
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateTimeUtil {
    companion object {
        private val locale = Locale("fi", "Fi")
        private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", locale)
        /**
         * No zone is set here, so getFormattedTime uses the device's default time zone.
         */
        private val timeFormatter = SimpleDateFormat("HH:mm", locale)

        fun getFormattedTime(date: Date): String {
            return timeFormatter.format(date)
        }

        fun getFormattedSlotDate(data: DeliverySlotObject): String = getFormattedSlotDate(data.date)

        fun getFormattedSlotDate(startTime: String): String {
            val outputFormat = SimpleDateFormat("EEE dd.MM.yyyy", Locale("fi", "Fi"))
            val inputFormat: Calendar = Calendar.getInstance()

            with(inputFormat) {
                time = formatter.parse(startTime)
                // Setting the zone after the time keeps the same instant and only changes the zone
                // used for display.
                timeZone = TimeZone.getTimeZone("Europe/Helsinki")
            }

            outputFormat.timeZone = inputFormat.timeZone
            return outputFormat.format(inputFormat.time)
        }

        /**
         * Both ends are formatted in the start calendar's Helsinki zone. Example: a start of
         * 10:00:00 +0000 and an end of 12:00:00 +0000 give "12:00 - 14:00" while Helsinki is at
         * UTC+2.
         */
        fun getFormattedSlotTime(startTime: String, endTime: String): String {
            val outputFormat = SimpleDateFormat("HH:mm", Locale("fi", "Fi"))
            val inputFormatStart: Calendar = getCalendar(startTime)
            val inputFormatEnd: Calendar = getCalendar(endTime)

            outputFormat.timeZone = inputFormatStart.timeZone
            val startDate = outputFormat.format(inputFormatStart.time)
            val endDate = outputFormat.format(inputFormatEnd.time)

            return "${startDate} - ${endDate}"
        }

        /**
         * The zone only affects field reads and display. The parsed instant comes from the offset
         * in the string.
         */
        fun getCalendar(date: String, timeZone: TimeZone = TimeZone.getTimeZone("Europe/Helsinki")): Calendar {
            return Calendar.getInstance().also {
                it.timeZone = timeZone
                it.time = formatter.parse(date)
            }
        }

        fun now(timeZone: TimeZone = TimeZone.getTimeZone("Europe/Helsinki")): Calendar {
            return Calendar.getInstance().also {
                it.timeZone = timeZone
            }
        }

        /**
         * Orders slots by parsed start instant, ascending, so strings with different offsets still
         * sort correctly. Each comparison parses both strings again.
         */
        fun deliverySlotTimeComparator(): Comparator<CheckoutSlot> {
            return Comparator { slot1, slot2 ->
                formatter.parse(slot1.startTime).compareTo(formatter.parse(slot2.startTime))
            }
        }

        fun orderDeliverySlotTimeComparator(): Comparator<Slot> {
            return Comparator { slot1, slot2 ->
                formatter.parse(slot1.startTime).compareTo(formatter.parse(slot2.startTime))
            }
        }
    }
}
