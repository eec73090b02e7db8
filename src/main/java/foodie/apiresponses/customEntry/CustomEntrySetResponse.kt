package foodie.apiresponses.customEntry

import com.google.gson.annotations.SerializedName

/**
 * Root object for api call to edit a BarcodeEntry.
 * @param [status] The status for the response.
 * @param [message] The requested entry.
 * @see [Message].
 */
data class CustomEntrySetResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: Message,
)
