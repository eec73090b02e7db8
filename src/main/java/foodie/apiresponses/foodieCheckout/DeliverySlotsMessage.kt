/*
 * Response pairing the delivery slot group with a timezone string, read from the delivery and
 * timezone keys.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class DeliverySlotsMessage(
    @SerializedName("delivery")
    val delivery: DeliverySlotObject,
    @SerializedName("timezone")
    val timezone: String
)
