/*
 * Label read by Gson; imageName is nullable, so a response may omit image_name or send it as null.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EntryLabel(
        @SerializedName("name")
        val name: String,
        @SerializedName("image_name")
        val imageName: String?
) : Serializable
