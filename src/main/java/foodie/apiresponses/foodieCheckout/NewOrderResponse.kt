/*
 * Top-level reply to placing an order: a status, a trId and a NewOrderMessage that carries the
 * delivery.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class NewOrderResponse(

	@field:SerializedName("message")
	var message: NewOrderMessage,

	@field:SerializedName("status")
	var status: Int,

	@field:SerializedName("trId")
	var trId: String
)
