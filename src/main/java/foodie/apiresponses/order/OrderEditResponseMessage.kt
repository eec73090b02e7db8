/*
 * Carries an order edit's outcome from Gson: an updated flag, the order, an error string and list,
 * and an optional checkout URL.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName

data class OrderEditResponseMessage(
    @SerializedName("updated")
    val updated: Boolean,
    @SerializedName("order")
    val order: Order,
    @SerializedName("error")
    val error: String?,
    @SerializedName("error_message")
    val errorMessage: List<ErrorMessage>,
    @SerializedName("checkout_url")
    val checkoutUrl: String?
)
