/*
 * Per-device layout strings plus a column count, which Gson parses as Double, so JSON 2 becomes
 * 2.0.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class RawFieldsMobileLayout(
    @SerializedName("mobile")
    val mobile: String,
    @SerializedName("tablet")
    val tablet: String,
    @SerializedName("desktop")
    val desktop: String,
    @SerializedName("num_cols")
    val numCols: Double
)
