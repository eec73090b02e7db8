/*
 * Gson model of one rating category, with its order, a Double score and a vote count.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class Rating(
  @SerializedName("ordinal")
  val ordinal: Int,
  @SerializedName("rating")
  val rating: Double,
  @SerializedName("votes")
  val votes: Int,
  @SerializedName("category")
  val category: String
)
