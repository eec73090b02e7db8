/*
 * Holds the search_filters JSON object that Gson nests under the reply's message.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName

data class RecipeFiltersResponseMessage(
    @SerializedName("search_filters")
    val searchFilters: SearchFilters
)
