/*
 * Groups a Mobile and a Tablet value under JSON keys mobile and tablet.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class Fi(
    @SerializedName("mobile")
    val mobile: Mobile,

    @SerializedName("tablet")
    val tablet: Tablet
)
