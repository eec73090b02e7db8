/*
 * Holds one order delivery slot, which Gson fills from snake_case JSON keys.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Java-serializable; start and end times stay raw strings, read together with the separate
 * timezone field.
 */
data class OrderDeliverySlot(
    @SerializedName("delivery_end_time")
    val deliveryEndTime: String,
    @SerializedName("delivery_price")
    val deliveryPrice: Double,
    @SerializedName("delivery_start_time")
    val deliveryStartTime: String,
    @SerializedName("delivery_type")
    val deliveryType: Int,
    val id: Int,
    @SerializedName("pickup_location_id")
    val pickupLocationId: Int,
    val timezone: String
): Serializable
