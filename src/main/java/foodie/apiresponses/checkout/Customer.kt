package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

/**
 * The customer of an orchestration; the coordinates are var so a chosen address can move them.
 */
data class Customer(
    @SerializedName("pickup") val pickup: Boolean,
    @SerializedName("customer_ref") val customerRef: String,
    @SerializedName("delivery_address") val deliveryAddress: String?,
    @SerializedName("latitude") var latitude: Double?,
    @SerializedName("longitude") var longitude: Double?
)
