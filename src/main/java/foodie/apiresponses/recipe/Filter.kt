/*
 * Holds one filter that Gson reads from the JSON keys id, name and image.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName

data class Filter (
    @SerializedName("id") val id : Int,
    @SerializedName("name") val name : String,
    @SerializedName("image") val image : String
)
