/*
 * Top-level reply for recipe ingredients: Gson reads status, num_items and trId, and nests the
 * ingredient list inside message as a RecipeIngredientMessage.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName

data class RecipeIngredientsResponse(
        @SerializedName("status")
        val status: Int,
        @SerializedName("message")
        val message: RecipeIngredientMessage,
        @SerializedName("num_items")
        val numItems: Int,
        @SerializedName("trId")
        val trId: String
)
