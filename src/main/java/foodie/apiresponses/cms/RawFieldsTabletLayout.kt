/*
 * Gson reads the layout strings for mobile, tablet and desktop plus num_cols, with the column
 * count typed as a Double.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class RawFieldsTabletLayout(
        @SerializedName("mobile") val mobile: String,
        @SerializedName("tablet") val tablet: String,
        @SerializedName("desktop") val desktop: String,
        @SerializedName("num_cols") val numCols: Double
)
