/*
 * One recipe step as read by Gson, with step and part_order as integer positions plus the
 * instructions text; it is Serializable.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RecipeInstruction(
        @SerializedName("step")
        val step : Int,
        @SerializedName("instructions")
        val instructions : String,
        @SerializedName("part_order")
        val partOrder : Int
) : Serializable
