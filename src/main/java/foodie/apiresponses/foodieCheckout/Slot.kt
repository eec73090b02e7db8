/*
 * Describes one delivery slot as Gson maps it from snake_case JSON keys, with its prices, time
 * window and order counts.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

/**
 * The fields are val, so Kotlin code cannot change a Slot after parsing. Start and end times stay
 * raw strings, and isFull is its own field beside orderCount and orderQuota.
 */
data class Slot(
    @SerializedName("collection_price")
    val collectionPrice: Double,
    @SerializedName("discounted_slot")
    val discountedSlot: Boolean,
    @SerializedName("end_time")
    val endTime: String,
    @SerializedName("home_slot")
    val homeSlot: Boolean,
    @SerializedName("id")
    val id: String,
    @SerializedName("price")
    val price: Double,
    @SerializedName("start_time")
    val startTime: String,
    @SerializedName("order_count")
    val orderCount: Int,
    @SerializedName("order_quota")
    val orderQuota: Int,
    @SerializedName("is_full")
    val isFull: Boolean
)
