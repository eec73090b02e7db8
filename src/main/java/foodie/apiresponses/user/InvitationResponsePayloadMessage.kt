/*
 * Middle layer, giving JSON shaped {"message":{"invitation":{"id":…,"action":…}}}.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class InvitationResponsePayloadMessage(
  @SerializedName("invitation") val invitation: InvitationPayload)
