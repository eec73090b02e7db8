/*
 * Holds a named product attribute, its value, and a separate token read from value_token.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProductAttribute (
        @SerializedName("name")
        val name: String,
        @SerializedName("value")
        val value: String,
        @SerializedName("value_token")
        val valueToken: String) : Serializable
