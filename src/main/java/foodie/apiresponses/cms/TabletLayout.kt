/*
 * Gson model of one block's layout: a string per screen size plus a column count.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class TabletLayout(

    @SerializedName("mobile")
    val mobile: String,

    @SerializedName("tablet")
    val tablet: String,

    @SerializedName("desktop")
    val desktop: String,

    @SerializedName("num_cols")
    val numCols: Double
)
