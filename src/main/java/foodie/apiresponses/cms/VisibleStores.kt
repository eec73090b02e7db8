/*
 * Gson wrapper that maps the "fi" JSON key to a list of strings.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class VisibleStores(

    @SerializedName("fi")
    val fi: List<String>
)
