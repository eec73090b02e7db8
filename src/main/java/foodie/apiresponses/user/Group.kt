/*
 * Pairs a Family with its user, which may be absent or null.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class Group(@SerializedName("user")
                 val user: User?,
                 @SerializedName("family")
                 val family: Family)
