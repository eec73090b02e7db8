/*
 * Gson-mapped allocation nested in Location, holding its own Section list.
 */
package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Allocation(
    @SerializedName("departmentId")
    val departmentId: String,
    @SerializedName("zone")
    val zone: String,
    @SerializedName("floor")
    val floor: Int,
    @SerializedName("areaText")
    val areaText: Any,
    @SerializedName("labels")
    val labels: List<Any>,
    @SerializedName("sections")
    val sections: List<Section>
) : Serializable
