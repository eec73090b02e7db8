/*
 * Models one delivery time slot decoded by Gson, which fills each field from the JSON key given in
 * its SerializedName annotation.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class DaySlot(

    @field:SerializedName("order_count")
    val orderCount: Any,

    @field:SerializedName("order_quota")
    val orderQuota: Int,

    @field:SerializedName("picking_price")
    val pickingPrice: Double,

    @field:SerializedName("delivery_price")
    val deliveryPrice: Double,

    @field:SerializedName("discounted_slot")
    val discountedSlot: Boolean,

    @field:SerializedName("type")
    val type: String,

    @field:SerializedName("day")
    val day: Int,

    @field:SerializedName("starts_at")
    val startsAt: String,

    @field:SerializedName("ends_at")
    val endsAt: String,

    @field:SerializedName("id")
    val id: Int
)
