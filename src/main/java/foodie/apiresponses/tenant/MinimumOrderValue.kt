/*
 * Gson model of integer minimum order values for home delivery and click and collect.
 */
package foodie.apiresponses.tenant

import com.google.gson.annotations.SerializedName

data class MinimumOrderValue(
    @SerializedName("home_delivery")
    val homeDelivery: Int,
    @SerializedName("click_and_collect")
    val clickAndCollect: Int
)
