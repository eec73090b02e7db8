/*
 * Gson model for one add-on service record, with each property bound to its snake_case JSON key
 * through @SerializedName.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Implements Serializable so a record can pass through Java serialization; all nine properties,
 * timestamps included, are non-null Strings with no date parsing.
 */
data class AddonService(
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("image_url")
    val imageUrl: String,
    @SerializedName("organization_id")
    val organizationId: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("ext_id")
    val extId: String,
    @SerializedName("decommissioned_at")
    val decommissionedAt: String,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String
): Serializable
