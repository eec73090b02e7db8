/*
 * Gson wrapper that maps the "fi" JSON key to one string value.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class VisibleFrom(

    @SerializedName("fi")
    val fi: String
)
