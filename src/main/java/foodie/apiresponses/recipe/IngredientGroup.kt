/*
 * Holds an order value read by Gson; Serializable permits Java object serialization.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class IngredientGroup (
    @SerializedName("order") val order : Int
) : Serializable
