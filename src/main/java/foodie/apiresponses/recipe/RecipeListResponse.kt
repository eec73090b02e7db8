/*
 * Paged reply for recipe lists: Gson reads status, trId, num_results, num_pages and page, and
 * nests the recipes in message as a RecipeListMessage.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName

data class RecipeListResponse(
        @SerializedName("status")
        val status: Int,
        @SerializedName("message")
        val message: RecipeListMessage,
        @SerializedName("num_results")
        val numResults: Int,
        @SerializedName("num_pages")
        val numPages: Int,
        @SerializedName("page")
        val page: Int,
        @SerializedName("trId")
        val trId: String
)
