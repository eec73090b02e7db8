package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One facet attribute of an entry as a name and its value.
 */
data class FacetAttribute(
    @SerializedName("name") val name: String,
    @SerializedName("value") val value: String
) : Serializable
