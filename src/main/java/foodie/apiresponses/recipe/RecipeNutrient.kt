/*
 * One recipe nutrient as read by Gson, with an id, a name, a unit string and a Double amount; it
 * is Serializable.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RecipeNutrient(
        @SerializedName("id")
        val id : Int,
        @SerializedName("name")
        val name : String,
        @SerializedName("unit")
        val unit : String,
        @SerializedName("amount")
        val amount : Double
) : Serializable {
}
