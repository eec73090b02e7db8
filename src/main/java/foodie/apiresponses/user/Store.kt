/*
 * Holds one store record decoded from JSON by Gson, with each @SerializedName mapping a snake_case
 * key to a camelCase property. Nested objects and arrays decode into CooperativeGroup, Rating and
 * Image values or into plain lists, so one parse yields the whole tree. As a data class it gives
 * value equality and copy() to callers.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin emits a no-argument constructor, which Gson uses,
 * so a key missing from the JSON keeps its default, such as an empty string, zero or false.
 */
data class Store(
    @SerializedName("name") val name: String = "",
    @SerializedName("address") val address: String = "",
    @SerializedName("lat") val lat: Double = 0.0,
    @SerializedName("lon") val lon: Double = 0.0,
    @SerializedName("guid") val guid: String = "",
    @SerializedName("ext_id") val extId: Int = 0,
    @SerializedName("deliverable") val deliverable: Boolean = false,
    @SerializedName("store_url") val storeUrl: String = "",
    @SerializedName("street_address") val streetAddress: String = "",
    @SerializedName("post_code") val postCode: String = "",
    @SerializedName("post_area") val postArea: String = "",
    @SerializedName("city") val city: String = "",
    @SerializedName("searchable") val searchable: Boolean = false,
    @SerializedName("cooperative_group_id") val cooperativeGroupId: Int = 0,
    @SerializedName("dedicated_feedback_emails") val dedicatedFeedbackEmails: String = "",
    @SerializedName("pick_and_go") val pickAndGo: Boolean = false,
    @SerializedName("assortment_group_id") val assortmentGroupId: Int = 0,
    @SerializedName("entry_category_root_id") val entryCategoryRootId: Int = 0,
    @SerializedName("dts_searchable") val dtsSearchable: Boolean = false,
    @SerializedName("company_id") val companyId: Int = 0,
    @SerializedName("tenant_id") val tenantId: Int = 0,
    @SerializedName("has_product_location") val hasProductLocation: Boolean = false,
    @SerializedName("uses_shopkeeper") val usesShopkeeper: Boolean = false,
    @SerializedName("cooperative_group") val cooperativeGroup: CooperativeGroup = CooperativeGroup(),
    @SerializedName("opening_times") val openingTimes: List<Any> = emptyList(),
    @SerializedName("ratings") val ratings: List<Rating> = emptyList(),
    @SerializedName("images") val images: List<Image> = emptyList(),
    @SerializedName("chain_name") val chainName: String = "",
    @SerializedName("prices") val prices: Boolean = false,
    @SerializedName("services") val services: List<String> = emptyList(),
    @SerializedName("logo_guid") val logoGuid: String = "",
    @SerializedName("feedback") val feedback: List<String> = emptyList()
)
