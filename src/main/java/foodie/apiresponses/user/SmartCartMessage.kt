/*
 * Wraps the SmartCart object that Gson reads from the JSON key smart_cart.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class SmartCartMessage(
        @SerializedName("smart_cart")
        val smartCart: SmartCart
): Serializable
