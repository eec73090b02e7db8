/*
 * Wraps a nullable username decoded by Gson and marked Serializable.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Stunnus(
    @SerializedName("username") val username: String?
) : Serializable
