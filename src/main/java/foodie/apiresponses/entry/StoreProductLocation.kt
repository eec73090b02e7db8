/*
 * Gson-mapped record that ties an entry and a store, both by Int id, to a nested location whose
 * own ids are strings.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class StoreProductLocation(
    @SerializedName("id") val id: Double,
    @SerializedName("product_location") val location: StoreProductGranularLocation,
    @SerializedName("entry_id") val entryId: Int,
    @SerializedName("store_id") val storeId: Int
) : Serializable
