/*
 * Holds the price breakdown Gson reads from JSON: order, delivery and collection prices, a
 * Discounts list, total_price and cod_extra_fee, each amount as a Double.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class OrderPriceResponse(
    @SerializedName("order_price")
    val orderPrice: Double,
    @SerializedName("delivery_price")
    val deliveryPrice: Double,
    @SerializedName("collection_price")
    val collectionPrice: Double,
    @SerializedName("discounts")
    val discounts: List<Discounts>,
    @SerializedName("total_price")
    val totalPrice: Double,
    @SerializedName("cod_extra_fee")
    val codExtraFee: Double
)
