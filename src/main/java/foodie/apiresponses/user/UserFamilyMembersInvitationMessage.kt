/*
 * Gson model holding the invitations array as a java.util.ArrayList of Invitation.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class UserFamilyMembersInvitationMessage(
    @SerializedName("invitations") val invitations: ArrayList<Invitation>
)
