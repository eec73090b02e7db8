/*
 * Wraps a price reply: a status code, a trId and an OrderPriceResponse body read from the message
 * key.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

class FoodieOrderPriceResponse (
	@SerializedName("status")
	val status: Int,
	@SerializedName("trId")
	val trId: String,
	@SerializedName("message")
	val message: OrderPriceResponse
)
