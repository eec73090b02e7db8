package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so DeliveryAddress() gives the blank address of the add form,
 * whose id stays null until the server has stored it.
 */
data class DeliveryAddress(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("name") val name: String = "",
    @SerializedName("street") val street: String = "",
    @SerializedName("zip") val zip: String = "",
    @SerializedName("city") val city: String = "",
    @SerializedName("phone") val phone: String = "",
    @SerializedName("email") val email: String = "",
    @SerializedName("part_street") val partStreet: String = "",
    @SerializedName("part_building") val partBuilding: String = "",
    @SerializedName("available_store_ids") val availableStoreIds: String = "",
    @SerializedName("company_customer") val isCompanyCustomer: Boolean = false,
    @SerializedName("invoice_number") val invoiceNumber: String? = null,
    @SerializedName("company_name") val companyName: String? = null,
    @SerializedName("business_id") val businessId: String? = null
) : Serializable
