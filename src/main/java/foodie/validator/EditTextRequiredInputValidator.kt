package foodie.validator

import android.widget.EditText

import foodie.util.EditTextUtils

// ----------------------------------------------------------
// Title: Class EditTextRequiredInputValidator
// Description: Required field validator with extension of EditTextValidator
// -----------------------------------------------------------

class EditTextRequiredInputValidator(editText: EditText)
    : EditTextValidator(editText, "Required"){

    override fun isValid(): Boolean{
        // This passes exactly when the utility reports the field as not empty; no other rule
        // applies.
        return !EditTextUtils.testIsEmpty(editText)
    }

}
