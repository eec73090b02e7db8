/*
 * Models a delivery record decoded by Gson, with each property tied to a snake_case JSON key.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

/**
 * The empty-string defaults for slotId and vendorId apply only when Kotlin code calls the
 * constructor; Gson builds the object without it, so a missing key can leave them null.
 */
data class Delivery(
  @SerializedName("created_at")
  var createdAt: String,
  @SerializedName("delivery_address")
  var deliveryAddress: DeliveryAddress,
  @SerializedName("delivery_terms_url")
  var deliveryTermsUrl: String,
  @SerializedName("delivery_type")
  var deliveryType: Int,
  @SerializedName("id")
  var id: Int,
  @SerializedName("shopping_list_guid")
  var shoppingListGuid: String,
  @SerializedName("slot_id")
  var slotId: String = "",
  @SerializedName("vendor_id")
  var vendorId: String = "",
  @SerializedName("dts_unique_id")
  var dtsUniqueId: Int
)
