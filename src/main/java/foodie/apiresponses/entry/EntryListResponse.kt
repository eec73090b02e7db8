/*
 * Top-level reply pairing an integer status with the wrapped entry list.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

data class EntryListResponse(
        @SerializedName("status") val status: Int,
        @SerializedName("message") val message: EntryListResponseMessage
)
