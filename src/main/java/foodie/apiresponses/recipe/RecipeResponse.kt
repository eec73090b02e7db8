/*
 * Has the same shape as the recommendations reply, key for key, but types message as
 * RecipeMessage, so Gson decodes the payload into that class.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName

data class RecipeResponse(@field:SerializedName("status") val status: Int,
                           @field:SerializedName("message") val message: RecipeMessage,
                           @field:SerializedName("num_results") val numResults: Int,
                           @field:SerializedName("num_pages") val numPages: Int,
                           @field:SerializedName("page") val page: Int,
                           @field:SerializedName("trId") val trId: String)
