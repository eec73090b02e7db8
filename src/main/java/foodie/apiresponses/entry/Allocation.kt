package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Allocation object for api call to get BarcodeEntry.
 * @param [zone] The zone given to this product.
 * @param [floor] The market floor given to this product.
 * @param [labels] The labels assigned to this product.
 * @param [areaText] The text for the area.
 * @param [sections] The section given to this product.
 * @param [departmentId] The departmentId of the allocation.
 */
data class Allocation(
    @SerializedName("zone")
    val zone: String,
    @SerializedName("floor")
    val floor: String,
    @SerializedName("labels")
    val labels: List<Any>,
    @SerializedName("areaText")
    val areaText: Any,
    @SerializedName("sections")
    val sections: List<Section>,
    @SerializedName("departmentId")
    val departmentId: String,
): Serializable {
    // Reads areaText as a Boolean through its string form.
    val isAreaText get() = areaText?.toString().toBoolean()
    // Joins all Allocation labels names assigned to the product.
    val concatenatedLabels get() = with(labels.filterIsInstance<Map<String, Any?>>()
        .mapNotNull { it.getValue("name") as String? }.joinToString(", ")) {
        // Lowercases the whole joined string, then uppercases only its first character, so names
        // "BIO" and "Vegan" become "Bio, vegan". With no label names the result stays an empty
        // string.
        toLowerCase().capitalize()
    }
}
