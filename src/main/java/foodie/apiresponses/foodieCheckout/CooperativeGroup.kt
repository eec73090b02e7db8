/*
 * Gson fills a cooperative group's id, name and store count from snake_case JSON keys.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class CooperativeGroup(
  @SerializedName("id")
  var id: Int,
  @SerializedName("name")
  var name: String,
  @SerializedName("store_count")
  var storeCount: Int
)
