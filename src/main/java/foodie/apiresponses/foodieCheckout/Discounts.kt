/*
 * Holds one discount read by Gson from JSON: its name, numeric value and ean code.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class Discounts(

	@field:SerializedName("name")
	val name: String,

	@field:SerializedName("value")
	val value: Double,

	@field:SerializedName("ean")
	val ean: String
)
