/*
 * Gson-parsed category with a numeric id; its JSON "name" is bound to value so that it satisfies
 * ValueCount.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Category(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    override val value: String,
    @SerializedName("count")
    override val count: Int
) : ValueCount, Serializable
