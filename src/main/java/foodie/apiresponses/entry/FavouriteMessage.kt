/*
 * Result of a favourite change; both fields are nullable, so a reply may carry either key or
 * neither.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

data class FavouriteMessage(
        @SerializedName("add_favourite") val addFavourite: String?,
        @SerializedName("remove_favourite") val removeFavourite: String?
)
