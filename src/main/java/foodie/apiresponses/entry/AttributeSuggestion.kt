/*
 * Holds a Gson-parsed suggestion for one attribute key, with its count and the value-count pairs
 * listed under "values".
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AttributeSuggestion(
        @SerializedName("key")
        val key: String,
        @SerializedName("count")
        val count: Int,
        @SerializedName("values")
        val values: List<AttributeSuggestionValue>
) : Serializable
