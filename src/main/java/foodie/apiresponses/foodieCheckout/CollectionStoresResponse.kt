/*
 * Gson maps the JSON keys status and message onto these mutable properties.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class CollectionStoresResponse(
  @SerializedName("status")
  var status: Int,
  @SerializedName("message")
  var message: Message
)
