/*
 * Gson model of weight and three dimensions as integers; units are not stated in this code.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Limits(
    @SerializedName("weight")
    val weight: Int,
    @SerializedName("height")
    val height: Int,
    @SerializedName("width")
    val width: Int,
    @SerializedName("depth")
    val depth: Int) : Serializable {
}
