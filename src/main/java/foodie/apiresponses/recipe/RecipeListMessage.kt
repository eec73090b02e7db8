/*
 * Wraps the recipe_list JSON array, which Gson reads into Recipe objects.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName

data class RecipeListMessage(
        @SerializedName("recipe_list")
        val recipeList : List<Recipe>
)
