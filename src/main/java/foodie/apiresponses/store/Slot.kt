/*
 * Holds one time slot from the store API as Gson reads it from JSON. Each property is bound to its
 * snake_case key through SerializedName, except isAvailable, whose key is the property name
 * itself. Lists of slots arrive wrapped in SlotsResponse. Being Serializable, a parsed slot can go
 * through Java serialization.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/**
 * Only date and isAvailable are var, so callers can change them after parsing. The runtime class
 * of type depends on the JSON value Gson reads.
 */
data class Slot(
    @SerializedName("order_count") val orderCount: Int,
    @SerializedName("order_quota") val orderQuota: Int,
    @SerializedName("picking_price") val pickingPrice: Double,
    @SerializedName("delivery_price") val deliveryPrice: Double,
    @SerializedName("discounted_slot") val discountedSlot: Boolean,
    @SerializedName("type") val type: Any,
    @SerializedName("date") var date: String,
    @SerializedName("day") val day: Int,
    @SerializedName("starts_at") val startsAt: Date,
    @SerializedName("ends_at") val endsAt: Date,
    @SerializedName("id") val id: Int,
    @SerializedName("isAvailable") var isAvailable: Boolean,
    @SerializedName("timezone") val timezone: String,
    @SerializedName("redirect_slot_id") val redirectSlotId: Int,
    @SerializedName("delivery_type") val deliveryType: Int,
    @SerializedName("pickup_location_id") val pickupLocationId: Int,
    @SerializedName("delivery_area_group_id") val deliveryAreaGroupId: Int,
    @SerializedName("fill_percentage") val fillPercentage: Double,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("is_full") val isFull: Boolean,
    @SerializedName("price_vat") val priceVat: Double,
    @SerializedName("price") val price: Double
) : Serializable
