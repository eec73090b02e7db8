/*
 * Gson model of a delivery service with its price, chosen delivery slot, optional address and
 * date-grouped slot lists.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * locationId, address and slots are nullable, and the var fields can be reassigned after parsing.
 */
data class Service(
    @SerializedName("code") val code: String,
    @SerializedName("type") val type: String,
    @SerializedName("name") val name: String,
    @SerializedName("price") val price: OrderServicePrice,
    @SerializedName("location_id") var locationId: String?,
    @SerializedName("delivery_slot") var deliverySlot: DeliverySlot,
    @SerializedName("address") var address: Address?,
    @SerializedName("slots") var slots: List<ServiceSlot>?


): Serializable
