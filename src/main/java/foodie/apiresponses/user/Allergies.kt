/*
 * Carries five allergy values as integers read by Gson from JSON, and is Serializable so Java
 * serialization can write the object.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Allergies(
    @SerializedName("fat") val fat: Int,
    @SerializedName("glutein") val glutein: Int,
    @SerializedName("lactose") val lactose: Int,
    @SerializedName("milk") val milk: Int,
    @SerializedName("egg") val egg: Int
) : Serializable
