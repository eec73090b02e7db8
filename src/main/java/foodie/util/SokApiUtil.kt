/*
 * Builds OAuth token requests for the sign-in service. Each public call fills a TokenPayload,
 * serialises it to JSON with Gson, and passes it to the lazily created SokApi together with a
 * Basic authorization header and the content type. The header and the API client are built once
 * per instance, on first use.
 */
package foodie.util

import android.util.Base64

import com.google.gson.Gson

import foodie.InternalConfig
import foodie.api.SokApi
import foodie.apiresponses.sok.SidResponse
import foodie.apiresponses.sok.TokenPayload

import io.reactivex.Observable

import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * S-ID token calls: exchanges the sign-in code for tokens and refreshes them. The body is the
 * TokenPayload as JSON; requests carry the client's Basic credentials.
 */
class SokApiUtil {

    private val sokApi: SokApi by lazy { SokApi.create() }

    /**
     * Client id and secret are joined by a colon and Base64-encoded, as HTTP Basic auth requires;
     * NO_WRAP keeps the encoded value free of line breaks, so the header stays one line.
     */
    private val authKey: String by lazy {
        val credentials = "${InternalConfig.EXTERNAL_AUTH_CLIENT_ID}:${InternalConfig.EXTERNAL_AUTH_CLIENT_SECRET}"
        "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Authorization code grant; the code is the one LoginActivity read from the redirect.
     */
    fun requestAccessToken(code: String): Observable<SidResponse> {
        val payload = TokenPayload(GRANT_AUTHORIZATION_CODE, code, null, InternalConfig.EXTERNAL_AUTH_SCOPE,
                InternalConfig.EXTERNAL_AUTH_REDIRECT_URI)
        return sokApi.requestAccessToken(authKey, CONTENT_TYPE, createBody(payload))
    }

    fun requestRefreshToken(refreshToken: String): Observable<SidResponse> {
        // The refresh grant sends no code and no redirect URI, only the refresh token and the
        // scope.
        val payload = TokenPayload(GRANT_REFRESH_TOKEN, null, refreshToken, InternalConfig.EXTERNAL_AUTH_SCOPE, null)
        return sokApi.requestRefreshToken(authKey, CONTENT_TYPE, createBody(payload))
    }

    private fun createBody(payload: TokenPayload): RequestBody {
        return RequestBody.create(MediaType.parse(CONTENT_TYPE), Gson().toJson(payload))
    }

    companion object {
        private const val CONTENT_TYPE = "application/json"
        private const val GRANT_AUTHORIZATION_CODE = "authorization_code"
        private const val GRANT_REFRESH_TOKEN = "refresh_token"
    }
}
