/*
 * Describes one delivery slot that Gson reads from order JSON, keeping the start and end times as
 * raw strings with the timezone given separately.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName

/**
 * Pickup location and delivery type come as plain integers.
 */
data class DeliverySlot(
    @SerializedName("id") val id: Int,
    @SerializedName("delivery_start_time") val startTime: String,
    @SerializedName("delivery_end_time") val endTime: String,
    @SerializedName("timezone") val timezone: String,
    @SerializedName("collection_price") val collectionPrice: Double,
    @SerializedName("delivery_price") val deliveryPrice: Double,
    @SerializedName("pickup_location_id") val pickupLocationId: Int,
    @SerializedName("delivery_type") val deliveryType: Int,
)
