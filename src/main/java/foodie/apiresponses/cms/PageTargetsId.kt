/*
 * Holds a list of strings read from the JSON key fi.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class PageTargetsId(
    @SerializedName("fi")
    val fi: List<String>
)
