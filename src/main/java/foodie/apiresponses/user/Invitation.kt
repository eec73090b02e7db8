/*
 * Gson model of an invitation: numeric id, name and the inviter's name.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class Invitation(
  @SerializedName("id") val id: Int,
  @SerializedName("name") val name: String,
  @SerializedName("inviter_name") val inviterName: String)
