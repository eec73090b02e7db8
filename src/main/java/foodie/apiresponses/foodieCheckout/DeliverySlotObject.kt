/*
 * Delivery slots for one date, with expansion and selection state.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

/**
 * Only slots has an explicit JSON key.
 */
data class DeliverySlotObject(
    @SerializedName("slots")
    var slots: MutableList<Slot>,
    val date: String = "",
    var expanded: Boolean = false,
    var slot: Slot? = null,
    var selected: Boolean = false
)
