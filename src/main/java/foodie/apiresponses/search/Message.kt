package foodie.apiresponses.search

import com.google.gson.annotations.SerializedName
import foodie.apiresponses.entry.Aggregations
import foodie.apiresponses.entry.Entry
import java.io.Serializable

/**
 * Class to represent a simple message
 */
data class Message(
    @SerializedName("num_total")
    val numTotal: Int,
    @SerializedName("products")
    val products: List<Entry>,
    @SerializedName("aggregations")
    val aggregations: Aggregations
): Serializable
