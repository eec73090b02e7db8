/*
 * Holds one address suggestion that Gson fills from checkout JSON, with each field taken from the
 * snake_case key named in its SerializedName.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

/**
 * Pairs the address and lat/lon with a store GUID and its collection and delivery prices; every
 * field is mutable.
 */
data class Suggestion(

    @SerializedName("street_number") var streetNumber: String,
    @SerializedName("street_name") var streetName: String,
    @SerializedName("city") var city: String,
    @SerializedName("zip_code") var zipCode: String,
    @SerializedName("lat") var lat: Double,
    @SerializedName("lon") var lon: Double,
    @SerializedName("building") var building: String,
    @SerializedName("store_guid") var storeGuid: String,
    @SerializedName("collection_price") var collectionPrice: Double,
    @SerializedName("delivery_price") var deliveryPrice: Double,
)
