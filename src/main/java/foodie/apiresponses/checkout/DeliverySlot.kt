/*
 * Gson model of a delivery window; dates and times stay raw strings, so callers must parse them.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DeliverySlot(
    @SerializedName("id")
    val id: Int,
    @SerializedName("start_time")
    val startTime: String,
    @SerializedName("end_time")
    val endTime: String,
    @SerializedName("delivery_date")
    val deliveryDate: String) : Serializable
