package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The company of a business order; Order is Serializable, so this is too.
 */
data class CompanyInfo(
    @SerializedName("company_name") val companyName: String?,
    @SerializedName("business_id") val businessId: String?
) : Serializable
