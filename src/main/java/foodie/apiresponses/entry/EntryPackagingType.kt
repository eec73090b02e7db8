/*
 * Packaging type read by Gson from gdsn_code and name, both non-nullable strings.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EntryPackagingType(
        @SerializedName("gdsn_code")
        val gdsnCode: String,
        @SerializedName("name")
        val name: String
) : Serializable
