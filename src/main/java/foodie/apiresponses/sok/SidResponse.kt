package foodie.apiresponses.sok

import com.google.gson.annotations.SerializedName

/**
 * Reply of the "token" endpoint; expiresIn is the access token's lifetime in seconds.
 */
data class SidResponse(
    @SerializedName("access_token")
    val accessToken: String?,
    @SerializedName("refresh_token")
    val refreshToken: String?,
    @SerializedName("id_token")
    val idToken: String?,
    @SerializedName("expires_in")
    val expiresIn: Long
)
