package foodie.validator

import android.widget.EditText

// ----------------------------------------------------------
// Title: Class EditTextValidator
// Description: A Validator abstract class
// -----------------------------------------------------------

// used as super class to create editText validators
abstract class EditTextValidator (var editText: EditText,
                                  protected var errorMessage: String)
{

    /**
     * Subclasses report bad input by returning false.
     */
    abstract fun isValid():Boolean

    /**
     * Subclasses override this to add details such as a range.
     */
    open fun buildErrorMessage(): String
    {
        return when {
            editText == null -> ""
            editText?.context == null -> ""
            else -> if(errorMessage == null) "Error" else errorMessage.toString()
        }
    }

    /**
     * Returns this so the call can be chained where the validator is built.
     */
    fun withErrorMessage(errorMessage: String): EditTextValidator
    {
        this.errorMessage = errorMessage
        return this
    }

}
