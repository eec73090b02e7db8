/*
 * Gson-parsed characteristic that keeps its gdsn_code, a name and a percentage read as a Double.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class EntryChars(
    @SerializedName("gdsn_code")
    val gdsn_code: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("percentage")
    val percentage: Double
) : Serializable
