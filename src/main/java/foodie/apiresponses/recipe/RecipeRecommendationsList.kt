/*
 * Holds one page of a paged recipe recommendations reply: Gson matches each JSON key named in
 * @SerializedName to its backing field, with paging counts beside the message payload.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName

data class RecipeRecommendationsList(@field:SerializedName("status") val status: Int,
                                      @field:SerializedName("message") val message: Message,
                                      @field:SerializedName("num_results") val numResults: Int,
                                      @field:SerializedName("num_pages") val numPages: Int,
                                      @field:SerializedName("page") val page: Int,
                                      @field:SerializedName("trId") val trId: String)
