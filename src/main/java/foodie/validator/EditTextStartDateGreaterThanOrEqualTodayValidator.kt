/*
 * Accepts a start date of today or later; the EditText's text is never read.
 */
package foodie.validator

import android.widget.EditText

import foodie.util.DateUtils

// ----------------------------------------------------------
// Title: Class EditTextStartDateGreaterThanOrEqualTodayValidator
// Description: Date validator with extension of EditTextValidator
// -----------------------------------------------------------

class EditTextStartDateGreaterThanOrEqualTodayValidator(
    editText: EditText,private val editTextDate: Long)
    : EditTextValidator(editText,"Date error"){

    override fun isValid(): Boolean {
        // Uses the milliseconds fixed at construction, so editing the field later does not change
        // the result.
        return DateUtils.isDateGreaterThanOrEqualToday(editTextDate)
    }

}
