/*
 * Sealed parent of list entries; SlotHeader and SlotRow extend it.
 */
package foodie.slots.reservation.slots

sealed class SlotItem
