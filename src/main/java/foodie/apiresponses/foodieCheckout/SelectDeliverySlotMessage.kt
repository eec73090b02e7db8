/*
 * Wraps the Delivery object that Gson reads from the message's delivery key.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class SelectDeliverySlotMessage(
    @SerializedName("delivery")
    var delivery: Delivery
)
