/*
 * Describes an orchestrated order as Gson reads it from JSON, including flags saying whether the
 * order may still be edited or cancelled.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Implements Serializable, and parts is a MutableList, so holders can add or remove parts after
 * parsing.
 */
data class OrchestratedOrder(
    @SerializedName("orchestration_id") val orchestration_id: String,
    @SerializedName("place") val place: OrderPlace,
    @SerializedName("parts") val parts: MutableList<Part>,
    @SerializedName("payment_methods") val paymentMethods: List<PaymentMethod>,
    @SerializedName("editable") val editable: Boolean,
    @SerializedName("cancellable") val cancellable: Boolean,
    @SerializedName("total_price") val totalPrice: TotalPrice
):Serializable
