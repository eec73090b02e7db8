/*
 * Gson-parsed energy info; the JSON "class" string is stored as energyClass because class is a
 * Kotlin keyword, alongside three ImageId references.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class EnergyInfo(
    @SerializedName("class")
    val energyClass: String,
    @SerializedName("class_left_arrow")
    val leftArrow: ImageId,
    @SerializedName("class_right_arrow")
    val rightArrow: ImageId,
    @SerializedName("label")
    val label: ImageId
) : Serializable
