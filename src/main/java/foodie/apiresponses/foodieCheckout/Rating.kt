/*
 * Holds one rating entry that Gson fills from the JSON keys category, ordinal, rating and votes.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class Rating(
    @SerializedName("category")
    var category: String,
    @SerializedName("ordinal")
    var ordinal: Int,
    @SerializedName("rating")
    var rating: Double,
    @SerializedName("votes")
    var votes: Int
)
