/*
 * Builds the Retrofit client for the external auth service and declares its token endpoints. Both
 * token calls post to the same path with an Authorization header and form body supplied by the
 * caller. The token info call sends a JSON object through the Gson converter, and each result
 * arrives as an Observable from the RxJava2 adapter. The companion builds a Basic credential
 * string from the configured client id and secret, and create sets up the OkHttp interceptors and
 * timeouts before it builds the proxy.
 */
package foodie.api

import android.util.Base64

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.gson.JsonObject

import foodie.InternalConfig
import foodie.apiresponses.sok.SidResponse
import foodie.apiresponses.sok.TokenInfoResponse

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface SokApi {

    @POST("token")
    fun requestAccessToken(
        @Header("Authorization") authKey: String,
        @Header("Content-Type") contentType: String,
        @Body options: RequestBody
    ): Observable<SidResponse>

    @POST("token")
    fun requestRefreshToken(
        @Header("Authorization") authKey: String,
        @Header("Content-Type") contentType: String,
        @Body options: RequestBody
    ): Observable<SidResponse>

    @POST("tokeninfo")
    fun requestAccessTokenInfo(
        @Body options: JsonObject
    ): Observable<TokenInfoResponse>

    companion object {

        private val base64EncodedCredentials: String
        init {
            val credentials = "${InternalConfig.EXTERNAL_AUTH_CLIENT_ID}:${InternalConfig.EXTERNAL_AUTH_CLIENT_SECRET}"
            // NO_WRAP keeps the Base64 output on one line, because a line break inside a header
            // value would make the header invalid.
            base64EncodedCredentials =
                "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)
        }


        fun create(): SokApi {

            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE

            val httpClient = OkHttpClient.Builder()
            // OkHttp itself does not silently retry a failed connection.
            httpClient.retryOnConnectionFailure(false)
            httpClient.addInterceptor(logging)
            httpClient.addInterceptor(AuthRetryPolicyInterceptor())
            // As a network interceptor it sees the request as it is actually sent, after the
            // application interceptors above have run in the order they were added.
            httpClient.addNetworkInterceptor(StethoInterceptor())
            httpClient.connectTimeout(10, TimeUnit.SECONDS)
            httpClient.readTimeout(30, TimeUnit.SECONDS)

            val retrofit = Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .baseUrl(InternalConfig.EXTERNAL_AUTH_BASE_URL)
                .build()
            return retrofit.create(SokApi::class.java)
        }
    }
}
