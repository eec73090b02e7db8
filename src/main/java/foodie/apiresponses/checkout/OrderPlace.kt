/*
 * Gson model of a place id and its nullable list of packing options; Java serialization also needs
 * PackingOption to be Serializable.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class OrderPlace(
        @SerializedName("id")
        val id: String,
        @SerializedName("packing_options")
        val packingOptions: List<PackingOption>?) : Serializable
