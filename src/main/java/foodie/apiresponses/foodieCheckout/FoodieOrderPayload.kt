/*
 * Names an order's address, delivery type and store; pickupLocationId defaults to null when
 * omitted.
 */
package foodie.apiresponses.foodieCheckout

data class FoodieOrderPayload(
	val address: Int,
	var deliveryType: Int,
	var storeGuid: String,
	var pickupLocationId: Int? = null
)
