/*
 * Describes one entry of ContentType.fields: its id, name, type string and disabled, localized and
 * required flags, plus nested objects for layout, page, page id, page targets id, visible_from and
 * visible chains, regions and stores.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

/**
 * SerializedName ties each property to its JSON key, so renaming a property leaves parsing
 * unchanged.
 */
data class Field(
    @SerializedName("disabled")
    val disabled: Boolean,

    @SerializedName("id")
    val id: String,

    @SerializedName("localized")
    val localized: Boolean,

    @SerializedName("name")
    val name: String,

    @SerializedName("required")
    val required: Boolean,

    @SerializedName("type")
    val type: String,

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
