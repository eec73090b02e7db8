/*
 * Gson-bound entry for one category in the ancestor chain, holding its id, name, type and entry
 * type.
 */
package foodie.apiresponses.category

import com.google.gson.annotations.SerializedName

data class Ancestor(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("entry_type")
    val entryType: String
)
