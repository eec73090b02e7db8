/*
 * A Gson-mapped, Serializable section owned by a user id, with nested coordinate lists of doubles.
 */
package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Section(
    @SerializedName("sectionUserId") val sectionUserId: String,
    @SerializedName("coordinates") val coordinates: List<List<Double>>
) : Serializable
