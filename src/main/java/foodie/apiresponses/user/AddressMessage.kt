/*
 * Holds a reply about delivery addresses, with each field filled by Gson from the JSON key named
 * in its SerializedName.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

/**
 * Only the first two fields have defaults; the delivery_address key fills addedAddressSummary.
 */
data class AddressMessage(
    @SerializedName("remove_delivery_address") val removeDeliveryAddress: String = "",
    @SerializedName("addresses") val addresses: List<DeliveryAddress> = emptyList(),
    @SerializedName("delivery_address") val addedAddressSummary: DeliveryAddress,
    @SerializedName("error") val error: String
)
