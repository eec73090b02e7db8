package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * coordinates is a JSON array of number arrays, for example [[1.5, 2.0], [3.0, 4.5]].
 */
data class ProductGranularLocation (
        @SerializedName("key")
        val key: String,
        @SerializedName("zone")
        val zone: String,
        @SerializedName("floor")
        val floor: String,
        @SerializedName("coordinates")
        val coordinates: List<List<Double>>,
        @SerializedName("sectionUserId")
        val sectionUserId: String): Serializable {
    // The label of a location is its section user id, as ProductGranularLocationUserId maps it.
    val label: String get() = sectionUserId
}
