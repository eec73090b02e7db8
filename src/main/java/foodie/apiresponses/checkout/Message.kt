/*
 * Gson maps a checkout message's delivery details and timezone string here.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

data class Message(
    @SerializedName("delivery")
    val delivery: DeliveryResponse,

    @SerializedName("timezone")
    val timezone: String
)
