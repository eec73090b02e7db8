package foodie.validator

import android.view.View
import android.widget.EditText

import foodie.util.EditTextUtils

// ----------------------------------------------------------
// Title: Class EditTextRangeValidator
// Description: Validates length of input with extension of EditTextValidator
// -----------------------------------------------------------

class EditTextRangeValidator(editText: EditText, private val range: Range)
    : EditTextValidator(editText,"Short text"){

    override fun isValid(): Boolean {
        // Empty input fails first, so a hidden empty field still fails.
        if (EditTextUtils.testIsEmpty(editText)) return false

        val text = EditTextUtils.getText(editText)
        // if editText is missing, we should'nt require a range check to pass
         return editText.visibility != View.VISIBLE ||
                text.length >= range.low && text.length <= range.high
    }
    override fun buildErrorMessage(): String {
        return when {
            editText == null -> ""
            // Equal bounds show one number, as in "Short text 8".
            range.high == range.low -> String.format(
                "%s %s", errorMessage,range.high
            )
            else -> String.format("%s %s", errorMessage,range.toString())
        }
    }
}
