/*
 * Holds a delivery option's name, description and timestamps as decoded from JSON; every field is
 * a String, including id.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Serializable so it can travel through Java serialization.
 */
data class DeliveryOption(

    @field:SerializedName("name")
    val name: String,

    @field:SerializedName("description")
    val description: String,

    @field:SerializedName("id")
    val id: String,

    @field:SerializedName("decommissioned_at")
    val decommissionedAt: String,

    @field:SerializedName("created_at")
    val createdAt: String,

    @field:SerializedName("updated_at")
    val updatedAt: String
) : Serializable
