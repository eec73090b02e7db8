/*
 * Gson model of a tenant's default store, with SerializedName mapping each snake_case JSON key to
 * a camelCase property.
 */
package foodie.apiresponses.tenant

import com.google.gson.annotations.SerializedName

/**
 * Location comes as separate lat and lon doubles beside the text address fields, four flags arrive
 * as JSON booleans, and assortment_group_id must parse as an integer.
 */
data class DefaultStore(
    @SerializedName("name")
    val name: String,
    @SerializedName("address")
    val address: String,
    @SerializedName("lat")
    val lat: Double,
    @SerializedName("lon")
    val lon: Double,
    @SerializedName("guid")
    val guid: String,
    @SerializedName("deliverable")
    val deliverable: Boolean,
    @SerializedName("pick_and_go")
    val pickAndGo: Boolean,
    @SerializedName("street_address")
    val streetAddress: String,
    @SerializedName("post_code")
    val postCode: String,
    @SerializedName("post_area")
    val postArea: String,
    @SerializedName("uses_shopkeeper")
    val usesShopkeeper: Boolean,
    @SerializedName("assortment_group_id")
    val assortmentGroupId: Int,
    @SerializedName("chain_name")
    val chainName: String,
    @SerializedName("prices")
    val prices: Boolean,
    @SerializedName("logo_guid")
    val logoGuid: String
)
