package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A discount code applied to an order.
 */
data class DiscountCode(
    @SerializedName("code") val code: String
) : Serializable
