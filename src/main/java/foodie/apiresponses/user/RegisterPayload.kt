/*
 * Pairs an app version string with a Payload object, mapped to the JSON keys app_version and
 * payload.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class RegisterPayload(
        @SerializedName("app_version")
        val appVersion: String,
        @SerializedName("payload")
        val payload: Payload
)
