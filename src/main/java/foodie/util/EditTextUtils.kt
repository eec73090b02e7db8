/*
 * Reads EditText fields with surrounding whitespace trimmed, and applies a set of validators that
 * marks each field that fails.
 */
package foodie.util

import android.widget.EditText

import foodie.validator.EditTextValidator

object EditTextUtils {

    /**
     * The field's text without surrounding whitespace.
     */
    fun getText(editText: EditText): String {
        return editText.text.toString().trim()
    }

    fun testIsEmpty(editText: EditText): Boolean {
        return getText(editText).isEmpty()
    }

    /**
     * Runs every validator and shows the error message on each field that fails. True when at
     * least one fails.
     */
    fun isInValid(validators: Array<EditTextValidator>): Boolean {
        // Every validator runs instead of stopping at the first failure, so all bad fields show
        // their errors at once; an empty array returns false.
        var invalid = false
        for (validator in validators) {
            if (!validator.isValid()) {
                validator.editText.error = validator.buildErrorMessage()
                invalid = true
            }
        }
        return invalid
    }
}
