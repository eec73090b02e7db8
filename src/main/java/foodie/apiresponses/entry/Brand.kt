/*
 * Gson-parsed brand value and count, read through ValueCount in the same way as
 * AttributeSuggestionValue and Category.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Brand(
    @SerializedName("value")
    override val value: String,
    @SerializedName("count")
    override val count: Int
) : ValueCount, Serializable
