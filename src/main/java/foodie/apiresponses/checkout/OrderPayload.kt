/*
 * Gson model of a checkout order; each SerializedName annotation fixes the JSON key, so renaming a
 * property leaves the wire format unchanged.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

/**
 * Payment method and parts may be null, and the var properties can be reassigned after parsing,
 * unlike the id and the editable and cancellable flags.
 */
data class OrderPayload(
        @SerializedName("orchestration_id")
        val orchestration_id: String,
        @SerializedName("customer_info")
        var customerInfo: CustomerInfo,
        @SerializedName("customer_address")
        var customerAddress: Address,
        @SerializedName("payment_method")
        var paymentMethod: PaymentMethod?,
        @SerializedName("place_id")
        var placeId: String,
        @SerializedName("editable")
        val editable: Boolean,
        @SerializedName("cancellable")
        val cancellable: Boolean,
        @SerializedName("parts")
        var parts: List<OrderPayloadPart>?)
