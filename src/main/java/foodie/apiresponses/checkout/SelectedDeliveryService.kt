/*
 * Records a checkout choice as three indexes, plus the picked store Slot and an optional location
 * id.
 */
package foodie.apiresponses.checkout

/**
 * selectedSlot uses the store package's Slot, not the Slot in this package.
 */
data class SelectedDeliveryService (
    var partIndex: Int,
    var deliveryMethodIndex: Int,
    var deliveryServiceIndex: Int,
    var isFoodie: Boolean,
    var selectedSlot: foodie.apiresponses.store.Slot?,
    var locationId: String?


)
