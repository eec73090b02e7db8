/*
 * Checkout delivery address as Gson reads it from JSON, with each property bound to its snake_case
 * key and the store nested as an OrderStore.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

/**
 * Every property is non-null and has no default, so building one in Kotlin needs all twelve
 * values.
 */
data class DeliveryAddress(
@SerializedName("available_store_ids")
var availableStoreIds: String,
@SerializedName("city")
var city: String,
@SerializedName("email")
var email: String,
@SerializedName("id")
var id: Int,
@SerializedName("name")
var name: String,
@SerializedName("part_building")
var partBuilding: String,
@SerializedName("part_street")
var partStreet: String,
@SerializedName("phone")
var phone: String,
@SerializedName("pickup_location_id")
var pickupLocationId: Int,
@SerializedName("store")
var store: OrderStore,
@SerializedName("street")
var street: String,
@SerializedName("zip")
var zip: String
)
