/*
 * Innermost log message holding the access token, app id and provider id, each as a string.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class LogPayloadMessage(
  @SerializedName("access_token") val accessToken: String,
  @SerializedName("appid") val appid: String,
  @SerializedName("provider_id") val providerId: String)
