/*
 * Gson-bound description of a single category, with each property mapped to its snake_case JSON
 * key through @SerializedName.
 */
package foodie.apiresponses.category

import com.google.gson.annotations.SerializedName

/**
 * Every property is declared non-null, yet Gson fills fields reflectively, so a key absent from
 * the JSON can leave null in one. Also note that num_entries and num_children are typed as
 * strings, not numbers.
 */
data class Category(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("parent_id")
    val parentId: Int,
    @SerializedName("order")
    val order: Int,
    @SerializedName("custom")
    val custom: Boolean,
    @SerializedName("type")
    val type: String,
    @SerializedName("show_items")
    val showItems: Boolean,
    @SerializedName("merge_variants")
    val mergeVariants: Boolean,
    @SerializedName("root_id")
    val rootId: Int,
    @SerializedName("image_guid")
    val imageGuid: String,
    @SerializedName("example_ean")
    val exampleEan: Long,
    @SerializedName("entry_type")
    val entryType: String,
    @SerializedName("num_entries")
    val numEntries: String,
    @SerializedName("num_children")
    val numChildren: String
)
