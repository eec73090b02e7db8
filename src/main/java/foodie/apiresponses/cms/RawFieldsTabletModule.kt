/*
 * Holds one tablet CMS module as Gson reads it from JSON. Each property is bound by
 * @SerializedName to its snake_case key, so Kotlin names such as buttonUrl map to wire keys such
 * as button_url.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

/**
 * Every value stays raw. The visible_from value is a plain string and the chain, store and region
 * lists are plain strings, so callers must interpret them.
 */
data class RawFieldsTabletModule(
        @SerializedName("id")
        val id: String,
        @SerializedName("link")
        val link: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("type")
        val type: String,
        @SerializedName("title")
        val title: String,
        @SerializedName("summary")
        val summary: String,
        @SerializedName("button_url")
        val buttonUrl: String,
        @SerializedName("video_link")
        val videoLink: String,
        @SerializedName("button_text")
        val buttonText: String,
        @SerializedName("description")
        val description: String,
        @SerializedName("teaser_type")
        val teaserType: String,
        @SerializedName("visible_from")
        val visibleFrom: String,
        @SerializedName("visible_chains")
        val visibleChains: List<String>,
        @SerializedName("visible_stores")
        val visibleStores: List<String>,
        @SerializedName("visible_regions")
        val visibleRegions: List<String>
)
