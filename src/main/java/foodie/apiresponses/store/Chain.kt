/*
 * Gson model for a store chain, binding snake_case JSON keys to camelCase properties and
 * implementing Serializable for Java serialization.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * logoUrl is the only nullable property; ids and timestamps are kept as raw Strings.
 */
data class Chain(
    @SerializedName("ext_id")
    val extId: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("logo_url")
    val logoUrl: String?,
    @SerializedName("type")
    val type: String,
    @SerializedName("organization_id")
    val organizationId: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("decommissioned_at")
    val decommissionedAt: String,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String
): Serializable
