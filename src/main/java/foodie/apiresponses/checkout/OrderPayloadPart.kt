/*
 * Gson model of one part of an order payload, carrying its own place id, delivery method and list
 * of Entry products.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import foodie.apiresponses.entry.Entry

/**
 * Only the dropshipper id is declared nullable here.
 */
data class OrderPayloadPart(
        @SerializedName("orchestration_id")
        val orchestration_id: String,
        @SerializedName("dropshipper_id")
        val dropshipper_id: String?,
        @SerializedName("place_id")
        var placeId: String,
        @SerializedName("delivery_method")
        var deliveryMethod: DeliveryMethod,
        @SerializedName("products")
        var products: List<Entry>)
