/*
 * Serializable Gson model of order surcharges: a collection fee and a plastic-bag fee.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ExtraFees(
    val collection: Double,
    @SerializedName("plastic_bag")
    val plasticBag: Double
) : Serializable
