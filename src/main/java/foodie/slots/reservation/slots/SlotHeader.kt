/*
 * List entry for one date group; expanded can be toggled.
 */
package foodie.slots.reservation.slots

data class SlotHeader(val date: String, var expanded: Boolean) : SlotItem()
