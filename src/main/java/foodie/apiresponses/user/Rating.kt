/*
 * Holds a category's rating, vote count and ordinal. Because every parameter has a default,
 * missing JSON keys parse as 0, 0.0 or "".
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class Rating(
    @SerializedName("ordinal")
    val ordinal: Int = 0,
    @SerializedName("rating")
    val rating: Double = 0.0,
    @SerializedName("votes")
    val votes: Int = 0,
    @SerializedName("category")
    val category: String = ""
)
