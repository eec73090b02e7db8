/*
 * Gson envelope carrying status and trId around a FamilyMembersMessage payload, with no result
 * count field.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class UserFamilyMembersResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: FamilyMembersMessage,
    @SerializedName("trId") val trId: String
)
