package foodie.checkout

/**
 * Outcome of an order payload check; errorMessages holds the user-facing reasons when not valid.
 */
data class ValidationResult(val isValid: Boolean, val errorMessages: ArrayList<String>?)
