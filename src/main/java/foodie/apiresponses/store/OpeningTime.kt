package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Opening hours of one date ("yyyy-MM-dd"); open and close are "HH:mm" strings and are null
 * on a closed day.
 */
data class OpeningTime(
    @SerializedName("date") val date: String,
    @SerializedName("open") val open: String?,
    @SerializedName("close") val close: String?,
    @SerializedName("details") val details: Details
) : Serializable
