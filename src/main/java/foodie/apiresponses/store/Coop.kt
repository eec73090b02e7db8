/*
 * Gson model for a cooperative, holding an integer id, a name and a store count.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class Coop(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("num_stores")
    val numStores: Int
)
