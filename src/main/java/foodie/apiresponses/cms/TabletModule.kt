/*
 * Gson model of one content module: its identity, display text, links and the chains, stores and
 * regions it is shown for, with each JSON key mapped through its SerializedName.
 */
package foodie.apiresponses.cms

import com.google.gson.annotations.SerializedName

data class TabletModule(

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
