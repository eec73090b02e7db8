/*
 * Wraps the JSON array under products, which Gson decodes into a list of Entry objects.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import foodie.apiresponses.entry.Entry

data class YouMayNeed(
    @SerializedName("products")
    val products: List<Entry>
)
