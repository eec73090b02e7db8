/*
 * Holds a category's ext_id and name as read by Gson; Serializable allows Java object
 * serialization.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EntryGpcCategory(
        @SerializedName("ext_id")
        val extId: String,
        @SerializedName("name")
        val name: String
) : Serializable
