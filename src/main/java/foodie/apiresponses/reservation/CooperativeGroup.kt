/*
 * Holds a group parsed by Gson, with the JSON num_stores key landing in storeCount.
 */
package foodie.apiresponses.reservation

import com.google.gson.annotations.SerializedName

data class CooperativeGroup(

    @SerializedName("id")
    var id: Int,

    @SerializedName("name")
    var name: String,

    @SerializedName("num_stores")
    var storeCount: Int

)
