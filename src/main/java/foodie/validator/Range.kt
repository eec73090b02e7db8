/*
 * Holds a pair of integer bounds; the constructor takes high before low.
 */
package foodie.validator

// ----------------------------------------------------------
// Title: Class Range
// Description: Object class
// -----------------------------------------------------------

class Range(var high: Int, var low: Int) {
    override fun toString(): String
    {
        // Prints low first: Range(10, 1) gives "1 - 10".
        return String.format("%s - %s", low, high)
    }
}
