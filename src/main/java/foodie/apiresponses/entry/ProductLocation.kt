/*
 * Links a product entry to a store Location, and derives the chosen allocation and aisle numbers
 * from that location's allocations.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProductLocation(
        @SerializedName("id")
        val id: Double,
        @SerializedName("location")
        val location: Location,
        @SerializedName("entry_id")
        val entryId: Int,
        @SerializedName("store_id")
        val storeId: Int,
        @SerializedName("display_group_id")
        val displayGroupId: Int) : Serializable {

    // First allocation that has a zone, otherwise the first allocation.
    val allocationWithZonePriority: Allocation get() {
        // Throws NoSuchElementException on an empty allocation list, because first() has no
        // fallback; zones [null, "", "A3"] pick the third.
        return location.allocations.firstOrNull { a -> !a.zone.isNullOrEmpty() }
                ?: location.allocations.first()
    }

    val aisleNumbers: List<String> get() {
        // Drops only null zones, so empty strings stay in the list, unlike the check above.
        return location.allocations.mapNotNull { allocation -> allocation.zone }
    }

}
