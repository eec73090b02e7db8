/*
 * Gson maps one store JSON object onto these properties through the snake_case keys in each
 * annotation, so renaming a Kotlin property leaves parsing unchanged.
 */
package foodie.apiresponses.reservation

import com.google.gson.annotations.SerializedName

/**
 * Only country and timeZone are declared nullable; lat and lon are doubles, assortmentGroupId is
 * an integer, and cooperativeGroup is read from its own nested JSON object.
 */
data class Store (
    @SerializedName("name") var name: String,
    @SerializedName("address") var address: String,
    @SerializedName("lat") var lat: Double,
    @SerializedName("lon") var lon: Double,
    @SerializedName("guid") var guid: String,
    @SerializedName("deliverable") var deliverable: Boolean,
    @SerializedName("pick_and_go") var pickAndGo: Boolean,
    @SerializedName("street_address") var streetAddress: String,
    @SerializedName("post_code") var postCode: String,
    @SerializedName("post_area") var postArea: String,
    @SerializedName("country") var country: String?,
    @SerializedName("time_zone") var timeZone: String?,
    @SerializedName("uses_shopkeeper") var usesShopkeeper: Boolean,
    @SerializedName("assortment_group_id") var assortmentGroupId: Int,
    @SerializedName("chain_name") var chainName: String,
    @SerializedName("cooperative_group") var cooperativeGroup: CooperativeGroup,
    @SerializedName("prices") var prices: Boolean,
    @SerializedName("logo_guid") var logoGuid: String
)
