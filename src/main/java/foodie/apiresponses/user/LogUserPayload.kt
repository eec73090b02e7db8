/*
 * Top of the log body: app_version and trId sit beside payload, which nests message.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class LogUserPayload(
  @SerializedName("app_version") val appVersion: String,
  @SerializedName("trId") val trId: String,
  @SerializedName("payload") val payload: LogPayload)
