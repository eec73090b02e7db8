/*
 * Wraps the response's group array as a list of Group entries.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class FamilyMembersMessage(@SerializedName("group")
                                val group: ArrayList<Group>)
