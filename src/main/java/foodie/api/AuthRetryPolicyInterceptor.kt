/*
 * Retries an OkHttp request while the response carries a timeout or server-error code from a fixed
 * set, waiting longer between attempts, and returns the last response received.
 */
package foodie.api

import java.net.HttpURLConnection.HTTP_BAD_GATEWAY
import java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT
import java.net.HttpURLConnection.HTTP_GATEWAY_TIMEOUT
import java.net.HttpURLConnection.HTTP_INTERNAL_ERROR
import java.net.HttpURLConnection.HTTP_UNAVAILABLE

import kotlin.math.pow

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import okhttp3.Interceptor
import okhttp3.Response

class AuthRetryPolicyInterceptor(): Interceptor {
    private var retryCount = 0
    /**
     * With a limit of 7, the waits are 1, 2, 4, 8, 16, 32 and 64 seconds, 127 seconds in total, on
     * top of the first attempt.
     */
    private val retryLimit = 7
    private val exponentialBackoffBase = 2
    private val retryableHttpCodes = setOf<Int>(
            HTTP_CLIENT_TIMEOUT,
            HTTP_INTERNAL_ERROR,
            HTTP_BAD_GATEWAY,
            HTTP_UNAVAILABLE,
            HTTP_GATEWAY_TIMEOUT
    )

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)

        // Each request gets its own retry budget
        retryCount = 0
        // Retry with exponential backoff: 1s, 2s, 4s, ...
        while (!response.isSuccessful && retryCount < retryLimit && retryableHttpCodes.contains(response.code())) {
            val timeDelay = ((exponentialBackoffBase.toDouble().pow(retryCount)) * 1000).toLong()

            retryCount++;
            // The failed response is closed before the next proceed call, so its body does not
            // stay open.
            response.close()
            // runBlocking holds the calling OkHttp thread for the whole delay.
            runBlocking {
                delay(timeDelay)
                response = chain.proceed(request)
            }
        }
        return response
    }
}
