/*
 * Gson model pairing an invitation id with an action string.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class InvitationPayload(
  @SerializedName("id") val id: Int,
  @SerializedName("action") val action: String)
