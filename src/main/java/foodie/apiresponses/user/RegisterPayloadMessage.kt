/*
 * Wraps one Register object under the JSON key register for Gson to read or write.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class RegisterPayloadMessage(
        @SerializedName("register")
        val register: Register
)
