/*
 * Top-level reply pairing an integer status with a TransitionedStoresMessage payload.
 */
package foodie.apiresponses.store

data class TransitionedStoresResponse (
    val status: Int,
    val message: TransitionedStoresMessage
)
