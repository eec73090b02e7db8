/*
 * Top-level Gson model of the tenant list response, with the tenants nested at message.tenants.
 */
package foodie.apiresponses.tenant

import com.google.gson.annotations.SerializedName

/**
 * Gson sets fields by reflection, so a missing key leaves its property null or zero despite the
 * non-null types.
 */
data class TenantListResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: Message,
    @SerializedName("num_results")
    val numResults: Int,
    @SerializedName("trId")
    val trId: String
)
