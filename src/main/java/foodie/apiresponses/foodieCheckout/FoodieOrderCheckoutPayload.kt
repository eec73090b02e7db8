/*
 * Gathers the checkout choices for an order; delivery is the only non-null value, and because no
 * field has a default, every argument must still be passed, possibly as null.
 */
package foodie.apiresponses.foodieCheckout

class FoodieOrderCheckoutPayload(val delivery: Int,
								 val driverMessage: String?,
								 val collectorMessage: String?,
								 val bonusCard: Boolean?,
								 val loyaltyCustomerId: String?,
								 val paymentOnline: Boolean?,
								 val paymentMethod: Int?,
								 val redirectUrl: String?,
								 val discountCode: String?,
								 val reservation: String?)
