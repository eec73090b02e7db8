/*
 * Groups one portion of a checkout response under an orchestration id, with its delivery methods,
 * Entry products, Place and TotalPrice.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

import foodie.apiresponses.entry.Entry
import foodie.apiresponses.store.Place

import java.io.Serializable

/**
 * Only dropshipper_id is nullable; both id properties keep the JSON's snake_case names while the
 * other properties use camelCase.
 */
data class Part(

    @SerializedName("orchestration_id")
    val orchestration_id: String,

    @SerializedName("dropshipper_id")
    val dropshipper_id: String?,

    @SerializedName("delivery_methods")
    val deliveryMethods: List<DeliveryMethod>,

    @SerializedName("products")
    val products: List<Entry>,

    @SerializedName("place")
    val place: Place,

    @SerializedName("total_price")
    val totalPrice: TotalPrice

) : Serializable
