/*
 * Wraps the list of Slot objects that the API returns under data.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class SlotsResponse(
        @SerializedName("data") val slots: List<Slot>
)
