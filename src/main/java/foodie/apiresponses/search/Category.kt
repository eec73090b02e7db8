/*
 * Category data parsed by Gson from a search response, and Serializable for Java serialization.
 */
package foodie.apiresponses.search

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson fills extId from either the "extId" or the "ext_id" JSON key.
 */
data class Category (
    @SerializedName(value = "extId", alternate = ["ext_id"])
    val extId: String,
    @SerializedName("parent_id")
    val parentId: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("root_id")
    val rootId: Int,
    @SerializedName("id")
    val id: Int
): Serializable
