package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The ordering user's id and loyalty card, with the user's e-mail and SMS consents.
 */
data class CustomerInfo(
    @SerializedName("id") val id: String,
    @SerializedName("loyalty_card_id") val loyaltyCardId: String,
    @SerializedName("accepts_email") val acceptsEmail: Boolean,
    @SerializedName("accepts_sms") val acceptsSms: Boolean
) : Serializable
