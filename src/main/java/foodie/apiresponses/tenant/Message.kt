/*
 * Gson model of the response message body, which holds the list of tenants.
 */
package foodie.apiresponses.tenant

import com.google.gson.annotations.SerializedName

data class Message(
    @SerializedName("tenants")
    val tenants: List<Tenant>
)
