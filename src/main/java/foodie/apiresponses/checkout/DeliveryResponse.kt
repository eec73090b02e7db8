/*
 * Wraps the JSON "slots" array; unlike most of its siblings, it is not Serializable.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

data class DeliveryResponse(
    @SerializedName("slots")
    val slots: List<Slot>
)
