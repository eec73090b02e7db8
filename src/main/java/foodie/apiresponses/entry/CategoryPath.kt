/*
 * Gson-parsed category path element carrying an id and a name, plus the JSON "type" and
 * "entry_type" strings exactly as received.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class CategoryPath(
        @SerializedName("id")
        val id: Int,
        @SerializedName("name")
        val name: String,
        @SerializedName("type")
        val type: String,
        @SerializedName("entry_type")
        val entryType: String
) : Serializable
