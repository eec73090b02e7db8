/*
 * Wraps a store-info reply: a StoreInfoMessage payload, a numeric status and a trId string.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class OrderStoreInfo(
    @SerializedName("message")
    val message: StoreInfoMessage,
    @SerializedName("status")
    val status: Int,
    @SerializedName("trId")
    val trId: String
)
