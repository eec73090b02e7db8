/*
 * Holds the separate web, mobile and tablet layouts found under "fi".
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class RawFieldsLayoutFi(
    @SerializedName("web")
    val web: RawFieldsWeb,
    @SerializedName("mobile")
    val mobile: RawFieldsMobile,
    @SerializedName("tablet")
    val tablet: RawFieldsTablet
)
