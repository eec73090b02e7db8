/*
 * Holds one store record as parsed from JSON by Gson, with each property bound to its JSON key
 * through @SerializedName. Nested values such as opening times, ratings, images, the cooperative
 * group and the transition config are parsed into their own types. Among the nested values, only
 * transitionConfig is declared nullable.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName
import foodie.apiresponses.entry.Image

data class Store(
    @SerializedName("name") val name: String,
    @SerializedName("address") val address: String,
    @SerializedName("lat") val lat: Double,
    @SerializedName("lon") val lon: Double,
    @SerializedName("guid") val guid: String,
    @SerializedName("phone") val phone: String,
    @SerializedName("deliverable") val deliverable: Boolean,
    @SerializedName("store_url") val storeUrl: String,
    @SerializedName("street_address") val streetAddress: String,
    @SerializedName("post_code") val postCode: String,
    @SerializedName("post_area") val postArea: String,
    @SerializedName("city") val city: String,
    @SerializedName("country") val country: String,
    @SerializedName("time_zone") val timeZone: String,
    @SerializedName("searchable") val searchable: Boolean,
    @SerializedName("cooperative_group_id") val cooperativeGroupId: Int,
    @SerializedName("dedicated_feedback_emails") val dedicatedFeedbackEmails: String,
    @SerializedName("pick_and_go") val pickAndGo: Boolean,
    @SerializedName("assortment_group_id") val assortmentGroupId: Int,
    @SerializedName("uses_shopkeeper") val usesShopkeeper: Boolean,
    @SerializedName("opening_times") val openingTimes: List<StoreOpeningTime>,
    @SerializedName("services") val services: List<String>,
    @SerializedName("ratings") val ratings: List<Rating>,
    @SerializedName("images") val images: List<Image>,
    @SerializedName("chain_name") val chainName: String,
    @SerializedName("cooperative_group") val cooperativeGroup: CooperativeGroup,
    @SerializedName("prices") val prices: Boolean,
    @SerializedName("logo_guid") val logoGuid: String,
    @SerializedName("feedback") val feedback: List<String>,
    val transitioned: Boolean,
    @SerializedName("transition_config") val transitionConfig: TransitionConfig?
)
