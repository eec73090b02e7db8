/*
 * Holds one reserved delivery or collection slot decoded by Gson, with each property bound to its
 * snake_case JSON key.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

/**
 * The start and end times stay raw strings beside timezone, and nothing here parses them.
 */
data class ReservedSlot(
    @SerializedName("id") val id: Int,
    @SerializedName("timezone") val timezone: String,
    @SerializedName("collection_price") val collectionPrice: Double,
    @SerializedName("delivery_type") val deliveryType: Int,
    @SerializedName("pickup_location_id") val pickupLocationId: Int,
    @SerializedName("delivery_area_group_id") val deliveryAreaGroupId: Int,
    @SerializedName("delivery_price") val deliveryPrice: Double,
    @SerializedName("starts_at") val startsAt: String,
    @SerializedName("ends_at") val endsAt: String
)
