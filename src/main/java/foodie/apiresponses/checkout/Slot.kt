/*
 * Gson model of one time slot: an id, start and end times as strings, delivery and collection
 * prices, and its fill state.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

/**
 * isFull, orderCount and orderQuota are all read from the server, and nothing here derives one
 * from the others.
 */
data class Slot(
    @SerializedName("id") val id: String,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("price") val price: Double,
    @SerializedName("collection_price") val collectionPrice: Double,
    @SerializedName("is_full") val isFull: Boolean,
    @SerializedName("discounted_slot") val discountedSlot: Boolean,
    @SerializedName("home_slot") val homeSlot: Boolean,
    @SerializedName("order_count") val orderCount: Int,
    @SerializedName("order_quota") val orderQuota: Int
)
