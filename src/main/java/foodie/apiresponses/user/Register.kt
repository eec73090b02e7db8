/*
 * Holds the registration fields that Gson maps to the JSON keys username, language, password,
 * appid and signature; RegisterPayloadMessage nests it under register.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class Register(
        @SerializedName("username")
        val username: String,
        @SerializedName("language")
        val language: String,
        @SerializedName("password")
        val password: String,
        @SerializedName("appid")
        val appid: String,
        @SerializedName("signature")
        val signature: String


)
