/*
 * Reply to a favourite change holding status, the FavouriteMessage and trId, each mapped by Gson.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

data class FavouriteResponse(
        @SerializedName("status") val status: Int,
        @SerializedName("message") val message: FavouriteMessage,
        @SerializedName("trId") val trId: String
)
