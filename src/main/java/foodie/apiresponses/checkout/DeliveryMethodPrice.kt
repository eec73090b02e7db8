/*
 * Gson price range with currency; max is var, so it can change after parsing while min cannot.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DeliveryMethodPrice(
    @SerializedName("currency")
    val currency: String,
    @SerializedName("min")
    val min: Double,
    @SerializedName("max")
    var max: Double) : Serializable {
}
