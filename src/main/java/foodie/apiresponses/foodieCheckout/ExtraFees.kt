/*
 * Gson fills the two fees, collection and plastic bag, from snake_case JSON keys.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class ExtraFees(

	@field:SerializedName("collection")
	val collection: Double,

	@field:SerializedName("plastic_bag")
	val plasticBag: Double
)
