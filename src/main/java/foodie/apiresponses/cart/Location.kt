/*
 * Gson-mapped store location identified by storeId and id, holding the Allocation list that leads
 * down to Section entries.
 */
package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Location(
    @SerializedName("storeId")
    val storeId: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("allocations")
    val allocations: List<Allocation>
) : Serializable
