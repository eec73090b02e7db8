/*
 * Gson maps a store entry's JSON keys onto these mutable fields: the store's guid and its delivery
 * and collection prices.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class DeliveryStore(

	@field:SerializedName("store_guid")
	var storeGuid: String,

	@field:SerializedName("delivery_price")
	var deliveryPrice: Double,

	@field:SerializedName("collection_price")
	var collectionPrice: Double
)
