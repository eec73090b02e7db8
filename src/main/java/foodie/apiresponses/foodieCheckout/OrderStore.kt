/*
 * Models one store from a checkout JSON reply, with Gson's SerializedName mapping each snake_case
 * key to a mutable property. Nested Image and Rating lists sit beside location, contact, postal
 * and service flags, and every field can be reassigned after parsing.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

/**
 * Gson fills this class without running its constructor, so a key absent from the JSON leaves a
 * non-null property holding null. openingTimes elements arrive as Gson's untyped maps, lists,
 * strings or doubles.
 */
data class OrderStore(
    @SerializedName("address")
    var address: String,
    @SerializedName("chain_name")
    var chainName: String,
    @SerializedName("city")
    var city: String,
    @SerializedName("cooperative_group_id")
    var cooperativeGroupId: Int,
    @SerializedName("deliverable")
    var deliverable: Boolean,
    @SerializedName("feedback")
    var feedback: List<String>,
    @SerializedName("guid")
    var guid: String,
    @SerializedName("images")
    var images: List<Image>,
    @SerializedName("lat")
    var lat: Double,
    @SerializedName("logo_guid")
    var logoGuid: String,
    @SerializedName("lon")
    var lon: Double,
    @SerializedName("name")
    var name: String,
    @SerializedName("opening_times")
    var openingTimes: List<Any>,
    @SerializedName("phone")
    var phone: String,
    @SerializedName("pick_and_go")
    var pickAndGo: Boolean,
    @SerializedName("post_area")
    var postArea: String,
    @SerializedName("post_code")
    var postCode: String,
    @SerializedName("prices")
    var prices: Boolean,
    @SerializedName("ratings")
    var ratings: List<Rating>,
    @SerializedName("searchable")
    var searchable: Boolean,
    @SerializedName("services")
    var services: List<String>,
    @SerializedName("store_url")
    var storeUrl: String,
    @SerializedName("street_address")
    var streetAddress: String
)
