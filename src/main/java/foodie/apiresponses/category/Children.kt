/*
 * Gson-bound child category listed under a parent, using the same JSON keys as Category but with
 * every property after name nullable.
 */
package foodie.apiresponses.category

import com.google.gson.annotations.SerializedName

/**
 * Only id and name are declared non-null, so callers must null-check the other fields. Here id is
 * a String, unlike the Int ids of Category and Ancestor, so matching a child against those needs a
 * conversion.
 */
data class Children(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("parent_id")
    val parentId: Int?,
    @SerializedName("order")
    val order: Int?,
    @SerializedName("custom")
    val custom: Boolean?,
    @SerializedName("type")
    val type: String?,
    @SerializedName("show_items")
    val showItems: Boolean?,
    @SerializedName("merge_variants")
    val mergeVariants: Boolean?,
    @SerializedName("root_id")
    val rootId: Int?,
    @SerializedName("image_guid")
    val imageGuid: String?,
    @SerializedName("example_ean")
    val exampleEan: Long?,
    @SerializedName("entry_type")
    val entryType: String?,
    @SerializedName("num_entries")
    val numEntries: String?,
    @SerializedName("num_children")
    val numChildren: String?
)
