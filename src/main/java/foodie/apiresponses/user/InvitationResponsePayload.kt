/*
 * Outer wrapper that puts the invitation data under a "message" key.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class InvitationResponsePayload(
  @SerializedName("message") val message: InvitationResponsePayloadMessage)
