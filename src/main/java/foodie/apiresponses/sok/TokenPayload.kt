/*
 * Gson model for a token request body whose fields (grant_type, code, refresh_token, scope,
 * redirect_uri) follow OAuth 2.0 naming.
 */
package foodie.apiresponses.sok

import com.google.gson.annotations.SerializedName

/**
 * Only grantType is required; the other four may be null.
 */
data class TokenPayload(
    @SerializedName("grant_type")
    val grantType: String,
    @SerializedName("code")
    val code: String?,
    @SerializedName("refresh_token")
    val refreshToken: String?,
    @SerializedName("scope")
    val scope: String?,
    @SerializedName("redirect_uri")
    val redirectUri: String?
)
