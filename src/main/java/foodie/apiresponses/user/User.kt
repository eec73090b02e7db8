/*
 * Gson model of a user; fbUid is typed Any, so its runtime type follows whatever JSON value
 * arrives.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("id") val id: Int,
    @SerializedName("fb_uid") val fbUid: Any,
    @SerializedName("status") val status: String,
    @SerializedName("name") val name: String
)
