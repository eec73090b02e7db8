package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName
import java.io.Serializable

//recipie info, step, nutrient...
data class Recipe(
    @SerializedName("guid")
    val guid: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("author")
    val author: String,
    @SerializedName("easiness")
    val easiness: String,
    @SerializedName("photo_author")
    val photoAuthor: String,
    @SerializedName("copyright")
    val copyright: String,
    @SerializedName("yield")
    val yield: Int,
    @SerializedName("cooking_time")
    val cookingTime: Int,
    @SerializedName("rating")
    val rating: Double,
    @SerializedName("images")
    val images: Int,
    @SerializedName("copyright_image")
    val copyrightImage: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("hint")
    val hint: String,
    @SerializedName("visible")
    val visible: Boolean,
    @SerializedName("avg_rating")
    val avgRating: Double,
    @SerializedName("vendor_name")
    val vendorName: String,
    @SerializedName("language")
    val language: String,
    @SerializedName("removed")
    val removed: Boolean,
    @SerializedName("foodie_meter")
    val foodieMeter: Double,
    @SerializedName("num_likes")
    val numLikes: Int,
    @SerializedName("num_dislikes")
    val numDislikes: Int,
    @SerializedName("favourite")
    var favourite: Boolean,
    @SerializedName("feed_items")
    val feedItems: List<Any>,
    @SerializedName("recipe_ingredients")
    val recipeIngredients: List<RecipeIngredient>,
    @SerializedName("ingredient_groups")
    val ingredientGroups: List<IngredientGroup>,
    @SerializedName("recipe_instructions")
    val recipeInstructions: List<RecipeInstruction>,
    @SerializedName("recipe_parts")
    val recipeParts: List<RecipePart>,
    @SerializedName("recipetags")
    val recipetags: List<RecipeTag>,
    @SerializedName("user_preferences")
    val userPreferences: Any?,
    @SerializedName("recipe_nutrients")
    val recipeNutrients: List<RecipeNutrient>,
    @SerializedName("in_shopping_list")
    val inShoppingList: Boolean
) : Serializable
