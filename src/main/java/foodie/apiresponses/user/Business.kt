/*
 * Holds optional company details from JSON; every field is nullable and defaults to null, so any
 * key may be absent.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Business(
    @SerializedName("company_name") val companyName: String? = null,
    @SerializedName("business_id") val businessId: String? = null,
    @SerializedName("billing_contract_number") val billingContractNumber: String? = null
) : Serializable
