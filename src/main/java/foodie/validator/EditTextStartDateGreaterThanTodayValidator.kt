/*
 * Accepts only a start date after today, judged from milliseconds passed in rather than the
 * field's text.
 */
package foodie.validator

import android.widget.EditText

import foodie.util.DateUtils

// ----------------------------------------------------------
// Title: Class EditTextStartDateGreaterThanTodayValidator
// Description: Date validator with extension of EditTextValidator
// -----------------------------------------------------------

class EditTextStartDateGreaterThanTodayValidator(
    startDateEditText: EditText,private val startDateMilliSecs: Long)
    : EditTextValidator(startDateEditText,"Invalid date error"){

    override fun isValid(): Boolean {
        // The value is fixed at construction; a changed date needs a new validator.
        return DateUtils.isDateGreaterThanToday(startDateMilliSecs)
    }

}
