/*
 * Gson model pairing a fee type string with its numeric price, Serializable.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DeliveryFee(
    @SerializedName("type")
    val type: String,
    @SerializedName("price")
    val price: Double) : Serializable {

}
