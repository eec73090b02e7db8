/*
 * Wraps the single DaySlot that the API returns under the data key.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class  SlotResponse(
    @SerializedName("data") val slot: DaySlot
)
