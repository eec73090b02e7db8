package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Each entry in coordinates is one point, itself a list of doubles.
 */
data class Section(
    @SerializedName("coordinates")
    val coordinates: List<List<Double>>,
    @SerializedName("sectionUserId")
    val sectionUserId: String
) : Serializable {
    // The label of a section is its user id, as SectionUserId maps it.
    val label: String get() = sectionUserId
}
