/*
 * Gson model whose only checkout setting is the minimum order value.
 */
package foodie.apiresponses.tenant

import com.google.gson.annotations.SerializedName

data class Checkout(
    @SerializedName("minimum_order_value")
    val minimumOrderValue: MinimumOrderValue
)
