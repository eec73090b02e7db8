/*
 * Gson model pairing a numeric status with the nested transition message object.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class TransitionResponsePayload(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: TransitionResponsePayloadMessage
)
