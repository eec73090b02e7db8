/*
 * Gson-parsed value and count pair for an attribute suggestion, exposed through the ValueCount
 * interface.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AttributeSuggestionValue(
    @SerializedName("value")
    override val value: String,
    @SerializedName("count")
    override val count: Int
) : ValueCount, Serializable
