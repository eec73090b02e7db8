/*
 * Serializable Gson model of card details, keeping card_number and expiry_date as unparsed
 * strings.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Info(
    @SerializedName("card_number")
    val cardNumber: String,
    @SerializedName("expiry_date")
    val expiryDate: String
) : Serializable
