/*
 * Describes one image by its guid, ordinal and type, with each key matched by a Gson annotation.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class Image(

	@field:SerializedName("guid")
	var guid: String,

	@field:SerializedName("ordinal")
	var ordinal: Int,

	@field:SerializedName("type")
	var type: String
)
