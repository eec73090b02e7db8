/*
 * Four fill levels a reservation slot can report, least to most full.
 */
package foodie.slots.reservation.slots.status

enum class SlotStatus {
    AVAILABLE, SOME_ORDERS, NEARLY_FULL, FULL
}
