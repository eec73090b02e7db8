package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A postal address with its contact. Only name is required when built in code; name, email and
 * phone are var because the contact form edits them in place.
 */
data class Address(
    @SerializedName("name") var name: String?,
    @SerializedName("email") var email: String? = null,
    @SerializedName("phone") var phone: String? = null,
    @SerializedName("street") val street: String? = null,
    @SerializedName("building") val building: String? = null,
    @SerializedName("postcode") val postcode: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("state") val state: String? = null,
    @SerializedName("country") val country: String? = null
) : Serializable
