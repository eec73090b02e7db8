/*
 * Validates an EditText against a caller-supplied regular expression, with the caller's own error
 * message.
 */
package foodie.validator

import android.widget.EditText

import foodie.util.EditTextUtils

import java.util.regex.Pattern

// ----------------------------------------------------------
// Title: Class EditTextRegexValidator
// Description: Regex validator with extension of EditTextValidator
// -----------------------------------------------------------

class EditTextRegexValidator(editText: EditText,regexPatter: String,
                             errorMessage: String)
    : EditTextValidator(editText,errorMessage){

    /**
     * Compiled once per validator; a malformed pattern throws when the validator is built.
     */
    private val pattern = Pattern.compile(regexPatter)

    override fun isValid(): Boolean {
        if (EditTextUtils.testIsEmpty(editText))
            return false
        // matches() tests the whole text, so the pattern need not be anchored.
        return pattern.matcher(EditTextUtils.getText(editText)).matches()
    }

}
