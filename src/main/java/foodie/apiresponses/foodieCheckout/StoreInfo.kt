/*
 * Holds a store's details as read from a checkout JSON response by Gson, with each Kotlin property
 * bound to its snake_case key through @SerializedName. The nested paymentMethods object and the
 * pickupLocations array are parsed into PaymentMethods and PickupLocation in the same pass. Gson
 * sets fields by reflection, so a key missing from the JSON leaves a non-null String or object as
 * null and a number or Boolean as zero or false, rather than failing.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

/**
 * lat and lon are plain Doubles with no range check. deliveryStore and collectionStore are
 * separate flags, so one store may report both or neither.
 */
data class StoreInfo (
    @SerializedName("name")
    val name: String,
    @SerializedName("guid")
    val guid: String,
    @SerializedName("lat")
    val lat: Double,
    @SerializedName("lon")
    val lon: Double,
    @SerializedName("chain_name")
    val chainName: String,
    @SerializedName("cooperative_group_name")
    val cooperativeGroupName: String,
    @SerializedName("address")
    val address: String,
    @SerializedName("phone")
    val phone: String,
    @SerializedName("foodie_id")
    val foodieId: Int,
    @SerializedName("foodie_email")
    val foodieEmail: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("location")
    val location: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("price_function")
    val priceFunction: String,
    @SerializedName("driver_id")
    val driverId: Int,
    @SerializedName("logo_name")
    val logoName: String,
    @SerializedName("uses_shopkeeper")
    val usesShopkeeper: Boolean,
    @SerializedName("delivery_terms_url")
    val deliveryTermsUrl: String,
    @SerializedName("support_tel")
    val supportTel: String,
    @SerializedName("support_email")
    val supportEmail: String,
    @SerializedName("work_force_management_email")
    val workForceManagementEmail: String,
    @SerializedName("delivery_store")
    val deliveryStore: Boolean,
    @SerializedName("collection_store")
    val collectionStore: Boolean,
    @SerializedName("link")
    val link: String,
    @SerializedName("payment_methods")
    val paymentMethods: PaymentMethods,
    @SerializedName("pickup_locations")
    val pickupLocations: List<PickupLocation>
)
