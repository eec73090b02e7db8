/*
 * Gson model of one brand entry; parentId is typed Any, so it takes whatever JSON value arrives.
 */
package foodie.apiresponses.brand

import com.google.gson.annotations.SerializedName

data class BrandItem(
    @SerializedName("parentId")
    val parentId: Any,
    @SerializedName("name")
    val name: String,
    @SerializedName("count")
    val count: Int,
    @SerializedName("id")
    val id: Int
)
