/*
 * Describes one checkout order, with Gson mapping each JSON key onto a property. It nests customer
 * and company data, three addresses, payment, total price, discount codes and the order parts. It
 * implements Serializable so the whole object can go through Java serialization.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import foodie.apiresponses.search.Price
import java.io.Serializable

/**
 * Java serialization works only if every nested type, such as CustomerInfo, Price and OrderPart,
 * is Serializable too. The JSON key delivery_area_group_id fills deliveryLocationId despite the
 * different name.
 */
data class Order(
    @SerializedName("id") val id: String,
    @SerializedName("visible_id") val visibleId: String,
    @SerializedName("place_id") val placeId: String,
    @SerializedName("delivery_area_group_id") val deliveryLocationId: String,
    @SerializedName("status") val status: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String,
    @SerializedName("customer_info") val customerInfo: CustomerInfo,
    @SerializedName("company_info") val companyInfo: CompanyInfo,
    @SerializedName("customer_address") val customerAddress: Address,
    @SerializedName("billing_address") val billingAddress: Address,
    @SerializedName("company_address") val companyAddress: Address,
    @SerializedName("payment") val payment: Payment,
    @SerializedName("total_price") val totalPrice: Price,
    @SerializedName("discount_codes") val discountCodes: List<DiscountCode>,
    @SerializedName("editable") val editable: Boolean,
    @SerializedName("cancellable") val cancellable: Boolean,
    @SerializedName("parts") val parts: List<OrderPart>
) : Serializable
