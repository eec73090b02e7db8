/*
 * Gson maps a named group that holds its list of Filter entries.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName

data class Group (
    @SerializedName("name") val name : String,
    @SerializedName("filters") val filters : List<Filter>
)
