/*
 * A checkout slot: an id plus start and end times as strings.
 */
package foodie.checkout

data class CheckoutSlot(
    val id: String,
    val startTime: String,
    val endTime: String
)
