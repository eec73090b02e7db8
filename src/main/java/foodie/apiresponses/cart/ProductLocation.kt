/*
 * Links a product entry to its store Location, mapping snake_case JSON keys to camelCase fields.
 */
package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProductLocation(
    @SerializedName("id")
    val id: Long,
    @SerializedName("location")
    val location: Location,
    @SerializedName("entry_id")
    val entryId: Int,
    @SerializedName("store_id")
    val storeId: Int,
    @SerializedName("display_group_id")
    val displayGroupId: Int,
    @SerializedName("updated_at")
    val updatedAt: String
) : Serializable
