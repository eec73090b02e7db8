/*
 * Checks an EditText against Android's PHONE pattern, skipping the check for a GONE field.
 */
package foodie.validator

import android.util.Patterns
import android.view.View
import android.widget.EditText

import foodie.util.EditTextUtils

// ----------------------------------------------------------
// Title: Class EditTextPhoneNumberValidator
// Description: Phone validator with extension of EditTextValidator
// -----------------------------------------------------------

class EditTextPhoneNumberValidator(editText: EditText)
    : EditTextValidator(editText,"Invalid phone number"){

    override fun isValid(): Boolean {
        // Only GONE bypasses the match; an INVISIBLE field is still checked against its full text.
        return editText.visibility == View.GONE ||
                Patterns.PHONE.
                    matcher(EditTextUtils.getText(editText)).matches()
    }

}
