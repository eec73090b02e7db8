/*
 * Validates that an EditText holds a number inside a Range's inclusive bounds; a field that is not
 * VISIBLE passes, but empty text fails first.
 */
package foodie.validator

import android.view.View
import android.widget.EditText

import foodie.util.EditTextUtils

// ----------------------------------------------------------
// Title: Class EditTextNumberRangeValidator
// Description: Number range validator with extension of EditTextValidator
// -----------------------------------------------------------

class EditTextNumberRangeValidator(editText: EditText, private val range: Range)
    : EditTextValidator(editText,"Invalid range"){

    override fun isValid(): Boolean {
        val text = EditTextUtils.getText(editText)
        if (EditTextUtils.testIsEmpty(editText) || text.length == 0) return false

        // Non-numeric text gives null and fails; with low 1 and high 10, "10" passes and "10.5"
        // fails.
        val toValidate = text.toDoubleOrNull()
        // if editText is missing, we should'nt require a range check to pass
        return editText.visibility != View.VISIBLE ||
                toValidate != null && toValidate >= range.low && toValidate <= range.high
    }

    /**
     * Returns errorMessage as soon as it is non-null.
     */
    override fun buildErrorMessage(): String  {
        if(errorMessage != null) return errorMessage
        errorMessage = "Invalid range"
        var msg = ""
        editText ?: return msg
        // Equal bounds leave out the range; otherwise it is appended, e.g. "Invalid range 1 - 10".
        msg = if (range.high == range.low)
            String.format("%s", errorMessage)
        else
            String.format("%s %s", errorMessage, range.toString())
        return msg
    }
}
