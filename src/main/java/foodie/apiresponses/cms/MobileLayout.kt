/*
 * Holds a layout string for each device and a column count typed Double, so a JSON 2 or 2.0 both
 * parse.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class MobileLayout(
    @SerializedName("mobile") val mobile: String,
    @SerializedName("tablet") val tablet: String,
    @SerializedName("desktop") val desktop: String,
    @SerializedName("num_cols") val numCols: Double
)
