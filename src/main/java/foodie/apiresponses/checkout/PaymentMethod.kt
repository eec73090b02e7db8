/*
 * Describes one selectable payment option as Gson reads it; only backend, type and services are
 * non-null, and the class is not Serializable.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

/**
 * Fee is optional here, while Payment requires it.
 */
data class PaymentMethod(

    @SerializedName("backend")
    val backend: String,

    @SerializedName("type")
    val type: String,

    @SerializedName("subtype")
    val subtype: String?,

    @SerializedName("name")
    val name: String?,

    @SerializedName("logo_url")
    val logoUrl: String?,

    @SerializedName("fee")
    val fee: Fee?,

    @SerializedName("configuration")
    val configuration: Configuration?,

    @SerializedName("services")
    val services: List<PaymentService>

)
