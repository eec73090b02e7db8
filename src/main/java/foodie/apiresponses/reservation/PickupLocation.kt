package foodie.apiresponses.reservation

import com.google.gson.annotations.SerializedName
import foodie.apiresponses.foodieCheckout.PaymentMethods

/**
 * This object holds information for a pickup location.
 * @param id: pickup location id
 * @param name: pickup location name
 * @param description: pickup location description
 * @param address: pickup location address
 * @param latitude: pickup location latitude
 * @param longitude: pickup location longitude
 * @param deliveryType: pickup location delivery type
 * @param street: pickup location street
 * @param zipCode: pickup location zip code
 * @param city: pickup location city
 * @param country: pickup location country
 * @param supportTel: pickup location phone number
 * @param imagePath: pickup location image path
 * @param active: pickup location active status
 * @param activeForOrdering: pickup location active for ordering status
 * @param distance: distance to pickup location, if known
 * @param storeGuid: guid of the store
 * @param paymentMethods: payment methods of the store
 */
data class PickupLocation(

    @SerializedName("id")
    val id: Int,

    @SerializedName("name")
    val name: String,

    @SerializedName("description")
    val description: String,

    @SerializedName("address")
    val address: String,

    @SerializedName("lat")
    val latitude: Double,

    @SerializedName("lon")
    val longitude: Double,

    @SerializedName("delivery_type")
    val deliveryType: Int,

    @SerializedName("street")
    val street: String,

    @SerializedName("zip")
    val zipCode: String,

    @SerializedName("city")
    val city: String,

    @SerializedName("country")
    val country: String,

    @SerializedName("support_tel")
    val supportTel: String,

    @SerializedName("image_path")
    val imagePath: String,

    @SerializedName("active")
    val active: Boolean,

    @SerializedName("active_for_ordering")
    val activeForOrdering: Boolean,

    @SerializedName("distance")
    val distance: Double?,

    @SerializedName("store_guid")
    var storeGuid: String,

    @SerializedName("payment_methods")
    var paymentMethods: PaymentMethods
)
