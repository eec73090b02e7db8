/*
 * Carries one delivery date, read or written under the JSON key delivery_date.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

data class SlotPayload(

    @SerializedName("delivery_date")
    var deliveryDate: String,
)
