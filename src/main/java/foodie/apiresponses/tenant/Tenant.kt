/*
 * Gson model of one tenant, with its default store and configuration parsed into their own models.
 */
package foodie.apiresponses.tenant

import com.google.gson.annotations.SerializedName

data class Tenant(
    @SerializedName("name")
    val name: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("id_name")
    val idName: String,
    @SerializedName("default_store")
    val defaultStore: DefaultStore,
    @SerializedName("config")
    val config: Config
)
