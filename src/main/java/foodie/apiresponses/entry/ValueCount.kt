/*
 * Contract for any item exposing a string value with its integer count.
 */
package foodie.apiresponses.entry

interface ValueCount {
    val count: Int
    val value: String
}
