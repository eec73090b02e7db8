package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

/**
 * Data classes for API response to Place order request
 */
data class NewOrderMessage(

	@field:SerializedName("delivery")
	var delivery: Delivery
)
