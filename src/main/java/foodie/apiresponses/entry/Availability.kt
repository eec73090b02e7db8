/*
 * Gson-parsed availability record for one place id, giving the stock amount, the quantity limit,
 * and whether the item is orderable and deliverable.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Availability(
    @SerializedName("stock_amount") val stockAmount: Int,
    @SerializedName("place_id") val placeId: String,
    @SerializedName("limit_quantity") val limitQuantity: Int,
    @SerializedName("orderable") val orderable: Boolean,
    @SerializedName("deliverable") val deliverable: Boolean
) : Serializable
