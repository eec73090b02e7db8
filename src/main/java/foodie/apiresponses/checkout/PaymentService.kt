package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

/**
 * One service of a PaymentMethod, such as a bank; logoUrl is relative to the logo base URL.
 */
data class PaymentService(
    @SerializedName("type")
    val type: String,
    @SerializedName("name")
    val name: String?,
    @SerializedName("logo_url")
    val logoUrl: String?
)
