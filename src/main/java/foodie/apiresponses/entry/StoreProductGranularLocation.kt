/*
 * Gson-mapped list of granular locations for one product, by EAN string, within one store, by
 * string id.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class StoreProductGranularLocation(
        @SerializedName("ean") val ean: String,
        @SerializedName("storeId") val storeId: String,
        @SerializedName("locations") val locations: List<ProductGranularLocation>
) : Serializable
