/*
 * Holds only a recipe part's order integer, as read by Gson; it is Serializable.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RecipePart(
        @SerializedName("order")
        val order : Int
) : Serializable
