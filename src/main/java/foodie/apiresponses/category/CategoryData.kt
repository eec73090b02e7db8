/*
 * Gson-bound payload of a category lookup: the category itself, its ancestors and children, and a
 * result count.
 */
package foodie.apiresponses.category

import com.google.gson.annotations.SerializedName

data class CategoryData(
    @SerializedName("num_results")
    val numResults: Int,
    @SerializedName("children")
    val children: List<Children>,
    @SerializedName("ancestors")
    val ancestors: List<Ancestor>,
    @SerializedName("category")
    val category: Category
)
