/*
 * Holds one day's opening entry, keeping day, open and close as the raw strings read from JSON.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class StoreOpeningTime (@SerializedName("day") val day: String,
                             @SerializedName("open") val open: String,
                             @SerializedName("close") val close: String)
