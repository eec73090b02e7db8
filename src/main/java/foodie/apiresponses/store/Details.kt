/*
 * Carries whether a store is open, with a text reason, as JSON-decoded data.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Details(

    @field:SerializedName("is_open")
    val isOpen: Boolean,

    @field:SerializedName("reason")
    val reason: String
) : Serializable
