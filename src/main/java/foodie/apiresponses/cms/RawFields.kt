/*
 * Gson model of a CMS page's raw fields, joining the per-platform layout with page identity and
 * visibility data.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class RawFields(
    @SerializedName("layout")
    val layout: RawFieldsLayout,
    @SerializedName("visible_from")
    val visibleFrom: VisibleFrom,
    @SerializedName("page_id")
    val pageId: PageId,
    @SerializedName("visible_chains")
    val visibleChains: VisibleChains,
    @SerializedName("visible_regions")
    val visibleRegions: VisibleRegions,
    @SerializedName("visible_stores")
    val visibleStores: VisibleStores,
    @SerializedName("page")
    val page: Page,
    @SerializedName("page_targets_id")
    val pageTargetsId: PageTargetsId
)
