/*
 * Maps the same recipe_list key as RecipeListMessage, so it holds an identically shaped list of
 * Recipe.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName

data class RecipeMessage(
        @SerializedName("recipe_list")
        val recipeList : List<Recipe>
)
