/*
 * Maps a parcel terminal from JSON, with its name and address each wrapped in a one-field type
 * that reads only the "fi" key.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A parcel terminal or post point. Name and address are localised; only "fi" is read.
 * CheckoutState is Serializable, so this and its nested types are too.
 */
data class PostiLocation(
    @SerializedName("name") val name: Name,
    @SerializedName("address") val address: LocalizedAddress,
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("ext_id") val extId: String?
) : Serializable {

    data class Name(
        @SerializedName("fi") val fi: String
    ) : Serializable

    /**
     * The Finnish address reuses this package's checkout Address, so every one of its fields can
     * be null.
     */
    data class LocalizedAddress(
        @SerializedName("fi") val fi: Address
    ) : Serializable
}
