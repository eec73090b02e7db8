/*
 * Serializable Gson model for a country identified by code and String id.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * name is parsed into a nested Name object, not a plain string.
 */
data class Country(
    @SerializedName("code")
    val code: String,
    @SerializedName("name")
    val name: Name,
    @SerializedName("id")
    val id: String
) : Serializable
