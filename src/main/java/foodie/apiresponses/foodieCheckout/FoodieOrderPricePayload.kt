/*
 * Bundles the inputs for pricing an order; only delivery is non-null, and every other value
 * accepts null.
 */
package foodie.apiresponses.foodieCheckout

class FoodieOrderPricePayload(
	val delivery: Int,
	val storeGuid: String?,
	val paymentOnline: Boolean?,
	val bonusCard: Boolean?,
	val discountCode: String?,
	val deliverySlot: String?
)
