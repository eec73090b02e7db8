/*
 * Describes the store attached to a slot reservation, mapped by Gson from snake_case JSON keys.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName
import foodie.apiresponses.foodieCheckout.PaymentMethods

/**
 * The flags say whether the store delivers, offers collection and accepts orders; guid comes from
 * store_guid, and paymentMethods is the only mutable field.
 */
data class DeliveryStore(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("location") val location: String,
    @SerializedName("store_guid") val guid: String,
    @SerializedName("delivery_store") val deliveryStore: Boolean,
    @SerializedName("collection_store") val collectionStore: Boolean,
    @SerializedName("active_for_ordering") val activeForOrdering: Boolean,
    @SerializedName("payment_methods") var paymentMethods: PaymentMethods,
)
