package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

/**
 * Data class to wrap store object
 */
data class Store(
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
    @SerializedName("city") var city: String,
    @SerializedName("uses_shopkeeper") var usesShopkeeper: Boolean,
    @SerializedName("assortment_group_id") var assortmentGroupId: Int,
    @SerializedName("entry_category_root_id") var entryCategoryRootId: Int,
    @SerializedName("uuid") var uuid: String,
    @SerializedName("cooperative_group") var cooperativeGroup: CooperativeGroup,
    @SerializedName("chain_name") var chainName: String,
    @SerializedName("prices") var prices: Boolean,
    @SerializedName("logo_guid") var logoGuid: String)
