/*
 * Gson-mapped, serializable warning image record whose property names match the JSON keys
 * gdsn_code, name and image_name.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class WarningImage(
    @SerializedName("gdsn_code")
    val gdsn_code: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("image_name")
    val image_name: String
) : Serializable
