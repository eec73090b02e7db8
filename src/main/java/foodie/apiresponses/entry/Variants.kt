/*
 * Gson-mapped, serializable envelope wrapping a Message payload with a numeric status and a trId
 * string.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Variants(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: Message,
    @SerializedName("trId")
    val trId: String
) : Serializable
