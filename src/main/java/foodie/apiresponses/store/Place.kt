/*
 * Holds one store as decoded by Gson from an API response, and is Serializable so it can be passed
 * around whole. Most fields map straight to JSON keys, while transitioned and transitionConfig are
 * not annotated and are set only on the client. Computed helpers derive a display distance, a
 * one-line address and a hyphen-free id from the decoded values.
 */
package foodie.apiresponses.store

import android.location.Location
import com.google.gson.annotations.SerializedName
import foodie.apiresponses.checkout.PackingOption
import java.io.Serializable

data class Place(

    @SerializedName("master_id")
    private val _uuid: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("street")
    val street: String,

    @SerializedName("building")
    val building: String,

    @SerializedName("postcode")
    val postcode: String,

    @SerializedName("postal_area")
    val postalArea: String,

    @SerializedName("city")
    val city: String,

    @SerializedName("state")
    val state: String,

    @SerializedName("latitude")
    val latitude: Double,

    @SerializedName("longitude")
    val longitude: Double,

    @SerializedName("phones")
    val phones: List<Phone>?,

    @SerializedName("email")
    val email: String,

    @SerializedName("url")
    val url: String,

    @SerializedName("searchable")
    val searchable: Boolean,

    @SerializedName("has_product_location")
    val hasProductLocation: Boolean,

    @SerializedName("pos_enabled")
    val posEnabled: Boolean,

    @SerializedName("pos_price_enabled")
    val posPriceEnabled: Boolean,

    @SerializedName("uses_shopkeeper")
    val usesShopkeeper: Boolean,

    @SerializedName("location")
    val location: String,

    @SerializedName("chain")
    val chain: Chain,

    @SerializedName("groups")
    val groups: List<Group>,

    @SerializedName("country")
    val country: Country,

    @SerializedName("delivery_options")
    val deliveryOptions: List<DeliveryOption>,

    @SerializedName("opening_times")
    var openingTimes: List<OpeningTime>,

    @SerializedName("addon_services")
    val addonServices: List<AddonService>,

    @SerializedName("images")
    val images: List<PlaceImage>,

    @SerializedName("organization_id")
    val organizationId: String,

    @SerializedName("id")
    val id: String,

    @SerializedName("ext_id")
    val extId: String,

    @SerializedName("packing_options")
    val packingOptions: List<PackingOption>,

    @SerializedName("decommissioned_at")
    val decommissionedAt: String,

    @SerializedName("created_at")
    val createdAt: String,

    @SerializedName("updated_at")
    val updatedAt: String,

    @SerializedName("distance_to_user_location")
    var distanceToUserLocation: Float?,

    var transitioned: Boolean = false,

    var transitionConfig: TransitionConfig?

): Serializable {
    // Returns an empty string when no location is given. Otherwise it measures the straight-line
    // distance from that location to the store's coordinates.
    fun getDistance(location : Location?) : String {
        var distance = ""
        if (location != null) {
            val placeLocation = Location("")
            placeLocation.run {
                latitude = this@Place.latitude
                longitude = this@Place.longitude
            }
            // distanceTo gives metres, so dividing by 1000 gives kilometres, and %.0f rounds to a
            // whole number using the default locale. For example, 2499 m gives 2.499, which prints
            // as "2 km".
            distance = "%.0f km".format(location.distanceTo(placeLocation) / 1000)
        }

        return distance
    }

    // Joins only street, postcode and postal area, so building and city are left out.
    val address : String get() {
        return "$street, $postcode, $postalArea"
    }

    // Strips every hyphen from master_id, so "ab-cd-12" becomes "abcd12".
    val uuid : String get() {
        return _uuid.replace("-","")
    }
}
