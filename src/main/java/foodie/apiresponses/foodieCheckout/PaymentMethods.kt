/*
 * Groups checkout payment options into on-delivery, online and nullable invoice lists of Online
 * entries, with emptiness helpers.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class PaymentMethods(
    @SerializedName("on_delivery")
    var onDelivery: List<Online>,
    @SerializedName("online")
    var online: List<Online>,
    @SerializedName("invoice")
    var invoice: List<Online>?
) {
    /**
     * Invoice is not checked, so a value holding only invoice methods still counts as empty.
     */
    fun isEmpty(): Boolean {
        return onDelivery.isEmpty() && online.isEmpty()
    }

    fun isNotEmpty() = !isEmpty()

    companion object {
        fun empty(): PaymentMethods {
            return PaymentMethods(listOf(), listOf(), listOf())
        }
    }
}
