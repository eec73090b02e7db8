package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

/**
 * The offer a checked discount code gives.
 */
data class Offer(
    @SerializedName("name")
    val name: String
)
