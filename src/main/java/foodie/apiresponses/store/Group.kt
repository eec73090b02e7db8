/*
 * Describes a group record decoded from JSON, linking it to a chain and an organization through
 * String ids, plus external id, type and lifecycle timestamps.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Implements Serializable; all fields are Strings, so it serializes as is.
 */
data class Group(

    @field:SerializedName("chain_id")
    val chainId: String,

    @field:SerializedName("ext_id")
    val extId: String,

    @field:SerializedName("name")
    val name: String,

    @field:SerializedName("type")
    val type: String,

    @field:SerializedName("organization_id")
    val organizationId: String,

    @field:SerializedName("id")
    val id: String,

    @field:SerializedName("decommissioned_at")
    val decommissionedAt: String,

    @field:SerializedName("created_at")
    val createdAt: String,

    @field:SerializedName("updated_at")
    val updatedAt: String
) : Serializable
