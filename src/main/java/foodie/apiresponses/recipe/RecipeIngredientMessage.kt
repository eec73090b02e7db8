/*
 * Wraps the recipe_ingredients array, which Gson reads as a list of Entry objects.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName
import foodie.apiresponses.entry.Entry

data class RecipeIngredientMessage(
        @SerializedName("recipe_ingredients")
        val recipeIngredients : List<Entry>
)
