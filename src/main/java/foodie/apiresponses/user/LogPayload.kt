/*
 * Wraps LogPayloadMessage under a "message" key in the JSON body.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class LogPayload(@SerializedName("message") val message: LogPayloadMessage)
