package foodie.validator

import android.view.View
import android.widget.EditText

import foodie.util.EditTextUtils

// ----------------------------------------------------------
// Title: Class EditTextTextLengthValidator
// Description: Length validator with extension of EditTextValidator
// -----------------------------------------------------------


class EditTextTextLengthValidator(editText: EditText, private val range: Range)
    : EditTextValidator(editText, "Too short text"){

    override fun isValid(): Boolean {
        // Empty input fails before the visibility test.
        if(EditTextUtils.testIsEmpty(editText)) return false

        val text = EditTextUtils.getText(editText)
        // if editText is missing, we should'nt require a range check to pass
        return editText.visibility != View.VISIBLE ||
                text.length >= range.low && text.length <= range.high
    }


    override fun buildErrorMessage(): String {
        return when {
            editText == null -> ""
            // Equal bounds show one number, as in "Too short text 6".
            range.high == range.low -> String.format("%s %s",
                errorMessage,range.high)
            else -> String.format("%s %s",
                errorMessage,range.toString())
        }
    }

}
