/*
 * Holds one string read from the JSON key fi.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class PageId(
    @SerializedName("fi")
    val fi: String
)
