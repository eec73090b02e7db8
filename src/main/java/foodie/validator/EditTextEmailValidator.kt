/*
 * Checks that an EditText holds a whole email address, using Android's EMAIL_ADDRESS pattern after
 * an emptiness test.
 */
package foodie.validator

import android.util.Patterns
import android.widget.EditText

import foodie.util.EditTextUtils

// ----------------------------------------------------------
// Title: Class EditTextEmailValidator
// Description: Email validator with extension of EditTextValidator
// -----------------------------------------------------------

class EditTextEmailValidator(editText: EditText)
    : EditTextValidator(editText,"Invalid email"){

    override fun isValid(): Boolean {
        // Empty input fails before the pattern runs.
        if(EditTextUtils.testIsEmpty(editText)) return false
        // matches() needs the entire text to fit the pattern.
        return Patterns.EMAIL_ADDRESS.matcher(EditTextUtils.getText(editText)).matches()
    }

}
