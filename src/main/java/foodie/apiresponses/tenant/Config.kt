/*
 * Gson model of tenant configuration, made of checkout settings and a list of chains.
 */
package foodie.apiresponses.tenant

import com.google.gson.annotations.SerializedName

data class Config(
    @SerializedName("checkout")
    val checkout: Checkout,
    @SerializedName("chains")
    val chains: List<Chain>
)
