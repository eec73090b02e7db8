/*
 * Exposes fixed constants and an encrypted sign-in token to page script through its
 * @JavascriptInterface methods. generateAuthenticationToken builds a query-style string from a
 * timestamp, the return URL, the service name, the user's full name (from userName, read through
 * ProfileDataUtil) and, if present, the access token. It then encrypts that string with
 * sNaviAuthSecret. The nested interfaces only hold constants, read through their companion
 * objects.
 */
package foodie.support

import android.app.Activity
import android.webkit.JavascriptInterface
import foodie.profile.ProfileDataUtil
import foodie.util.EncryptionHelper
import java.text.SimpleDateFormat
import java.util.Date

/**
 * This class provides the JavaScript with needed constants and access to necessary functions.
 *
 */
internal class JavaScriptInterface(
        private val activity: Activity,
        private val accessToken: String?) {

    /**
     * Key handed to EncryptionHelper.encrypt for every token.
     */
    internal val sNaviAuthSecret = "AUTH_SECRET_PLACEHOLDER"

    private val profileDataUtil: ProfileDataUtil = ProfileDataUtil(activity)

    val userName: String
        get() {
            // The !! means profile data must already be loaded before this getter runs.
            val userResponse = profileDataUtil.userResponse!!
            val profile = userResponse.message.profile
            val userResponse1 = profileDataUtil.userResponse

            // A non-empty name only selects this branch; the result is still first and last name
            // joined by a single space.
            return if (profile != null && profile.name != null && !profile.name!!.isEmpty()) {
                profile.firstName + " " + profile.lastName
            } else if (userResponse1 != null) {
                userResponse1.message.profile.firstName + " " + userResponse1.message.profile.lastName
            } else ""

        }

    @JavascriptInterface
    fun getSnaviScriptUrl(): String {
        return SNaviConstants.sNaviJavaScriptUrl
    }

    @JavascriptInterface
    fun getService(): String {
        return SNaviConstants.serviceName
    }

    @JavascriptInterface
    fun getLoginCommand(): String {
        return SNaviCommand.login
    }

    @JavascriptInterface
    fun getLogoutCommand(): String {
        return SNaviCommand.logout
    }

    @JavascriptInterface
    fun generateAuthenticationToken(): String? {

        //set params
        val timestamp = SimpleDateFormat("dd-MM-yyyy-HH-mm-ss").format(Date())
        val returnUrl = SNaviConstants.returnUrl
        val serviceName = SNaviConstants.serviceName
        val fullName = userName
        // Values go in raw, not URL-encoded, so a space in the full name stays a plain space.
        var toBeEncrypted = "timestamp=$timestamp&returnURL=$returnUrl&serviceName=$serviceName&userFullName=$fullName"
        val token = accessToken
        // The access token is appended only when non-null; an empty token still adds the key.
        if (token != null) {
            toBeEncrypted += "&accessToken=$token"
        }

        try {
            return EncryptionHelper.encrypt(toBeEncrypted, sNaviAuthSecret)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    internal interface SNaviConstants {
        companion object {
            val baseUrl = "auth-portal.example"
            val sNaviJavaScriptUrl = "https://$baseUrl/snavi2/js/snavi.js"
            val returnUrl = "https://shop.example"
            val serviceName = "FOODIE"
        }
    }

    internal interface SNaviCommand {
        companion object {
            val login = "login"
            val logout = "logout"
        }
    }

}
