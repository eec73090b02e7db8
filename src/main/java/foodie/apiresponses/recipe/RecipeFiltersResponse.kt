/*
 * Gson maps a recipe-filters reply's JSON status, message object and trId string onto this data
 * class.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName

data class RecipeFiltersResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: RecipeFiltersResponseMessage,
    @SerializedName("trId")
    val trId: String
)
