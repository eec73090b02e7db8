/*
 * Serializable history entry pairing a numeric code with its raw created_at string.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class History(
    val code: Int,
    @SerializedName("created_at")
    val createdAt: String
) : Serializable
