/*
 * Describes a store in an order response, parsed by Gson with snake_case JSON keys mapped through
 * SerializedName. Store implements Serializable, so its nested CooperativeGroup must also be
 * Serializable for Java serialization of a whole Store to succeed.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Store(
    val address: String,
    @SerializedName("assortment_group_id")
    val assortmentGroupId: Int,
    @SerializedName("chain_name")
    val chainName: String,
    val city: String,
    @SerializedName("cooperative_group")
    val cooperativeGroup: CooperativeGroup,
    val deliverable: Boolean,
    @SerializedName("entry_category_root_id")
    val entryCategoryRootId: Int,
    val guid: String,
    val lat: Double,
    @SerializedName("logo_guid")
    val logoGuid: String,
    val lon: Double,
    val name: String,
    @SerializedName("pick_and_go")
    val pickAndGo: Boolean,
    @SerializedName("post_area")
    val postArea: String,
    @SerializedName("post_code")
    val postCode: String,
    val prices: Boolean,
    @SerializedName("street_address")
    val streetAddress: String,
    @SerializedName("uses_shopkeeper")
    val usesShopkeeper: Boolean,
    val uuid: String
) : Serializable {
    /**
     * Holds the cooperative group that owns the store, including how many stores that group has.
     */
    data class CooperativeGroup(
        val id: Int,
        val name: String,
        @SerializedName("store_count")
        val storeCount: Int
    ) : Serializable
}
