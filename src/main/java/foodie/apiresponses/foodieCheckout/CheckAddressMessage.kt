/*
 * Gson-mapped address-check result carrying delivery availability, store guid, delivery and
 * collection prices, coordinates, delivery stores, suggestions and a nullable error. All
 * properties are mutable vars, and only deliveryAvailable has a default, false.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class CheckAddressMessage(
    @SerializedName("delivery_available")
    var deliveryAvailable: Boolean = false,
    @SerializedName("store_guid")
    var storeGuid: String,
    @SerializedName("delivery_price")
    var deliveryPrice: Double,
    @SerializedName("collection_price")
    var collectionPrice: Double,
    @SerializedName("lat")
    var lat: Double,
    @SerializedName("lon")
    var lon: Double,
    @SerializedName("delivery_stores")
    var deliveryStores: List<DeliveryStore>,
    @SerializedName("error")
    var error: String?,
    @SerializedName("suggestions")
    var suggestions: List<Suggestion>
)
