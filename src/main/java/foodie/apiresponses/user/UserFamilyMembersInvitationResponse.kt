/*
 * Gson envelope for family member invitations, pairing status, result count and trId with the
 * message that carries the invitation list.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class UserFamilyMembersInvitationResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: UserFamilyMembersInvitationMessage,
    @SerializedName("num_results") val numResults: Int,
    @SerializedName("trId") val trId: String
)
