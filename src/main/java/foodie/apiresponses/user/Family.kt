/*
 * Holds pets, family members and children as untyped lists; Gson fills them with maps, strings,
 * doubles or booleans.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class Family(@SerializedName("pets")
                  val pets: List<Any>,
                  @SerializedName("familyMembers")
                  val familyMembers: List<Any>,
                  @SerializedName("children")
                  val children: List<Any>)
