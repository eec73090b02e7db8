/*
 * Gson model pairing a discount type with a value left uninterpreted here.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Discount(
    @SerializedName("type")
    val type: String,
    @SerializedName("value")
    val value: Double) : Serializable {
}
