/*
 * Gson model holding min, max, price and currency; nothing here checks that min is at most max.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Fee(
    @SerializedName("min")
    val min: Double,
    @SerializedName("max")
    val max: Double,
    @SerializedName("price")
    val price: Double,
    @SerializedName("currency")
    val currency: String) : Serializable {
}
