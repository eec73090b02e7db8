/*
 * Lists two home screen actions: none, or opening slot reservation.
 */
package foodie.home

enum class HomeActivityAction {
    NO_ACTION,
    OPEN_SLOT_RESERVATION
}
