/*
 * Describes one part of an order with its own ids, status, price, delivery method, packaging
 * option and products, mapped from JSON by Gson.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import foodie.apiresponses.search.Price
import java.io.Serializable

/**
 * Order keeps these in its parts list, so this type must stay Serializable for Order to serialize.
 */
data class OrderPart(
    @SerializedName("id") val id: String,
    @SerializedName("visible_id") val visibleId: String,
    @SerializedName("status") val status: String,
    @SerializedName("price") val price: Price,
    @SerializedName("delivery_method") val deliveryMethod: DeliveryMethod,
    @SerializedName("packaging_option") val packagingOption: PackagingOption,
    @SerializedName("products") val products: List<Product>
) : Serializable
