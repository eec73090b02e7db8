/*
 * Gson model for a cooperative group; Gson matches properties by JSON key, not by declaration
 * order.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class CooperativeGroup(
    @SerializedName("name")
    val name: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("num_stores")
    val numStores: Int
)
