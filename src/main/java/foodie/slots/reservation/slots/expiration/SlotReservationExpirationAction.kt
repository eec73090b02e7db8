/*
 * Actions the expiration receiver handles, passed as ordinals in intent extras.
 */
package foodie.slots.reservation.slots.expiration

enum class SlotReservationExpirationAction {
    SHOW_NOTIFICATION,
    CANCEL_RESERVATION,
    EXTEND_RESERVATION
}
