/*
 * List entry wrapping one Slot so rows can be bound.
 */
package foodie.slots.reservation.slots

import foodie.apiresponses.checkout.Slot

data class SlotRow(val slot: Slot) : SlotItem()
