package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The "message" object of UserResponse, holding the user's profile.
 */
data class Message(
    @SerializedName("profile") val profile: Profile
) : Serializable
