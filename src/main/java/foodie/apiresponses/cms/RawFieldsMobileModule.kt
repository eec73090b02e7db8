/*
 * Holds one content module as Gson reads it from JSON, with each property bound by @SerializedName
 * to a snake_case key such as button_url or visible_chains.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

/**
 * All properties are declared non-null, but Gson fills fields by reflection, so a key absent from
 * the JSON can still leave null in them.
 */
data class RawFieldsMobileModule(
        @SerializedName("id") val id: String,
        @SerializedName("link") val link: String,
        @SerializedName("name") val name: String,
        @SerializedName("type") val type: String,
        @SerializedName("title") val title: String,
        @SerializedName("summary") val summary: String,
        @SerializedName("button_url") val buttonUrl: String,
        @SerializedName("video_link") val videoLink: String,
        @SerializedName("button_text") val buttonText: String,
        @SerializedName("description") val description: String,
        @SerializedName("teaser_type") val teaserType: String,
        @SerializedName("visible_from") val visibleFrom: String,
        @SerializedName("visible_chains") val visibleChains: List<String>,
        @SerializedName("visible_stores") val visibleStores: List<String>,
        @SerializedName("visible_regions") val visibleRegions: List<String>
)
