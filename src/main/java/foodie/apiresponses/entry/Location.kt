/*
 * Describes a named store location and its Allocation list, which ProductLocation reads to pick
 * zones and aisle numbers.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Location(
        @SerializedName("id")
        val id: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("storeId")
        val storeId: String,
        @SerializedName("allocations")
        val allocations: List<Allocation>) : Serializable
