/*
 * Gson wrapper that nests a slot reservation under the JSON key "payload".
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

data class ReserveSlotPayload(
    @SerializedName("payload")
    var payload: SlotPayload
)
