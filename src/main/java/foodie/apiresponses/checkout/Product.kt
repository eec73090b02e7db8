package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One product row of an order part; quantity is a Double, so fractional amounts are allowed.
 */
data class Product(
    @SerializedName("sku") val sku: String,
    @SerializedName("quantity") val quantity: Double
) : Serializable
