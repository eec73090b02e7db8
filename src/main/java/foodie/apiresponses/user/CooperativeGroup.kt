package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Store can use CooperativeGroup() as its own default.
 */
data class CooperativeGroup(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("num_stores") val numStores: Int = 0
)
