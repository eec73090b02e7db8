/*
 * Gson reads the JSON recipes array into a list of Recipe objects.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName

data class Message (
    @SerializedName("recipes") val recipes : List<Recipe>
)
