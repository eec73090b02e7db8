/*
 * Builds the outgoing delivery-address body for checkout: from copies a user DeliveryAddress into
 * a fresh payload, whose fields Gson writes under the snake_case keys.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, which gives the empty constructor that from starts with.
 */
data class DeliveryAddressPayload(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("street") var street: String = "",
    @SerializedName("zip") var zip: String = "",
    @SerializedName("city") var city: String = "",
    @SerializedName("name") var name: String = "",
    @SerializedName("phone") var phone: String = "",
    @SerializedName("email") var email: String = "",
    @SerializedName("part_street") var partStreet: String = "",
    @SerializedName("part_building") var partBuilding: String = "",

    ) {

    companion object {
        /**
         * Copies only the eight text fields; id is not copied, so the result keeps the default 0.
         */
        fun from(address: foodie.apiresponses.user.DeliveryAddress): DeliveryAddressPayload {
            return DeliveryAddressPayload().also {
                it.street = address.street
                it.zip = address.zip
                it.city = address.city
                it.name = address.name
                it.phone = address.phone
                it.email = address.email
                it.partStreet = address.partStreet
                it.partBuilding = address.partBuilding
            }
        }
    }
}
