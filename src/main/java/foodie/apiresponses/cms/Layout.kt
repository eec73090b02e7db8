/*
 * Wraps the layout value stored under the JSON key "fi".
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class Layout(
    @SerializedName("fi") val fi: Fi
)
