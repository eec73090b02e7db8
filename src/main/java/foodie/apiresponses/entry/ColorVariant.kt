/*
 * Gson-parsed color option that pairs a color string and its Image with the JSON "variants" list,
 * bound to sizeVariants.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ColorVariant(
        @SerializedName("color")
        val color: String,
        @SerializedName("image")
        val image: Image,
        @SerializedName("variants")
        val sizeVariants: List<SizeVariant>
) : Serializable
