/*
 * Gson envelope of a status plus a Message, marked Serializable for Java object serialization.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class UserResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: Message
): java.io.Serializable
