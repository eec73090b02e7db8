/*
 * Gson-mapped search reply that pairs an integer status and trId string with a Message payload.
 */
package foodie.apiresponses.search

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Search2Response(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: Message,
    @SerializedName("trId") val trId: String
) : Serializable
