/*
 * Holds the decoded field values of a content item, each read by Gson from the JSON key named in
 * its annotation.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these properties by key without running this constructor, so a key absent from the
 * JSON arrives as null.
 */
data class Fields(
    @SerializedName("layout") val layout: Layout,
    @SerializedName("visible_from") val visibleFrom: VisibleFrom,
    @SerializedName("page_id") val pageId: PageId,
    @SerializedName("visible_chains") val visibleChains: VisibleChains,
    @SerializedName("visible_regions") val visibleRegions: VisibleRegions,
    @SerializedName("visible_stores") val visibleStores: VisibleStores,
    @SerializedName("page") val page: Page,
    @SerializedName("page_targets_id") val pageTargetsId: PageTargetsId
)
