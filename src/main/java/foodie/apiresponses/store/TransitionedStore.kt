/*
 * Ties a store guid and its transitioned flag to a config read from "transition_config".
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class TransitionedStore(
    val guid: String,
    val transitioned: Boolean,
    @SerializedName("transition_config") val config: TransitionConfig)
