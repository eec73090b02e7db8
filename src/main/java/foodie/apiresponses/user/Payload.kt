package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

/**
 * Wraps the registration fields under a "message" key, as LogPayload does for login.
 */
data class Payload(@SerializedName("message") val message: RegisterPayloadMessage)
