/*
 * Checks an EditText against a fixed username pattern after rejecting empty input.
 */
package foodie.validator

import android.widget.EditText

import foodie.util.EditTextUtils

import java.util.regex.Pattern

// ----------------------------------------------------------
// Title: Class EditTextUsernameValidator
// Description: Username validator with extension of EditTextValidator
// -----------------------------------------------------------

class EditTextUsernameValidator(editText: EditText)
    : EditTextValidator(editText, "Invalid username"){

    companion object {
        /**
         * Allows 3 to 15 lowercase letters, digits, underscores or hyphens: "chef_42" passes,
         * "Chef" fails on case.
         */
        private const val USERNAME_PATTERN = "^[a-z0-9_-]{3,15}$"
    }

    /**
     * Compiled once per validator instance.
     */
    private val pattern = Pattern.compile(USERNAME_PATTERN)

    override fun isValid(): Boolean {
        if(EditTextUtils.testIsEmpty(editText)) return false
        return pattern.matcher(EditTextUtils.getText(editText)).matches()
    }

}
