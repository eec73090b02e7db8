/*
 * Queries a CMS for front-page layouts and product categories, scores layouts by how narrowly they
 * target a place, and passes category icon URLs to MenuUtil. All queries share one client, which
 * is built from InternalConfig on first use. getLayoutScore gives smaller sums to more specific
 * targeting, and getSelectedLayout returns the item under the smallest Int key.
 */
package foodie.util

import android.content.Context
import com.contentful.java.cda.CDAArray
import com.contentful.java.cda.CDAAsset
import com.contentful.java.cda.CDAClient
import com.contentful.java.cda.CDAEntry
import com.contentful.java.cda.ObserveQuery
import foodie.InternalConfig
import foodie.apiresponses.cms.Item
import foodie.apiresponses.store.Place
import io.reactivex.Flowable

class CmsUtil(val activity: Context) {
    companion object {
        val DIFFERENCE_IN_MINUTES = 1000 * 60
        val CACHED_INTERVAL = 60

        fun create(): CDAClient =
            CDAClient.builder()
                .setSpace(InternalConfig.CMS_SPACE_ID)
                .setToken(InternalConfig.CMS_API_ACESS_TOKEN)
                .setEndpoint(InternalConfig.CMS_URL)
                .build()
    }

    /**
     * Created on the first query, so building a CmsUtil does no network setup.
     */
    private val client: CDAClient by lazy {
        create()
    }

    /**
     * Returns an unexecuted query for page_layout entries with page id front-page that are visible
     * to this store's uuid or to all stores, to this chain's name or to all chains, and to all
     * regions. The "[in]" filters match when a field contains any of the comma-separated values.
     */
    fun fetchAllFromSpace(place: Place): ObserveQuery<CDAEntry> {
        return client.observe(CDAEntry::class.java)
            .where("content_type", "page_layout")
            .where("fields.page_id", "front-page")
            .where("fields.visible_stores[in]", "${place.uuid},all")
            .where("fields.visible_regions[in]", "all")
            .where("fields.visible_chains[in]", "${place.chain.name},all")
    }

    /**
     * include(2) asks the CMS to resolve linked entries and assets up to two levels deep, so each
     * category's icon asset arrives with the entry.
     */
    fun fetchCategories(): Flowable<CDAArray> {
        return client.observe(CDAEntry::class.java)
            .include(2)
            .withContentType("product_category")
            .all()
    }

    /**
     * Keeps the entry with the smallest score key. The first entry seeds the choice, and each
     * later smaller key replaces it. An empty map returns null.
     */
    fun getSelectedLayout(layoutScoreMap: Map<Int, Item>): Item? {
        var selectedIndex = 0
        var selectedLayout: Item? = null
        for ((layoutScore, layoutItem) in layoutScoreMap) {
            when {
                selectedLayout == null -> {
                    selectedLayout = layoutScoreMap[layoutScore]
                    selectedIndex = layoutScore
                }
                layoutScore < selectedIndex -> {
                    selectedLayout = layoutScoreMap[layoutScore]
                    selectedIndex = layoutScore
                }
                layoutScore == selectedIndex -> {
                    // This handles a case where two layouts are competing for same score.
                    // Its difficult for the CMS to validate, that there aren't two layouts for same place
                    // And its quite difficult to get the CMS to pick a layout if multiple are available
                    // Lets set the newest layout as the current layout.
                    if (layoutItem.sys.updatedAt > selectedLayout!!.sys.updatedAt) {
                        selectedLayout = layoutScoreMap[layoutScore]
                        selectedIndex = layoutScore
                    }
                }
            }
        }
        return selectedLayout
    }

    /**
     * Sums four targeting scores, where lower means more specific. Example: page targets ["x"]
     * gives 1, regions ["all"] gives 100, stores ["a","b"] gives 2 and chains ["all"] gives 100,
     * for a total of 203.
     */
    fun getLayoutScore(item: Item): Int {
        val points: ArrayList<Int> = arrayListOf()
        points.add(getScore(item.fields.pageTargetsId.fi))
        points.add(getScore(item.fields.visibleRegions.fi))
        points.add(getScore(item.fields.visibleStores.fi))
        points.add(getScore(item.fields.visibleChains.fi))
        return points.sum()
    }

    /**
     * A list with several values scores its size. A single value other than "all" scores 1. A lone
     * "all" or an empty list scores 100, so broad targeting always loses to any specific value.
     */
    fun getScore(valueArray: List<String>): Int {
        return when {
            valueArray.size > 1 -> valueArray.size
            valueArray.size == 1 && valueArray[0] != "all" -> 1
            else -> 100
        }
    }

    /**
     * Builds a map from category id to icon URL and passes it to MenuUtil. Entries without an icon
     * are skipped. category_id must be numeric: a value of 12.0 becomes the key "12".
     */
    fun retrieveCategoryImages(result: CDAArray) {
        val mapOfCategoryImages = HashMap<String, String>()

        val entries = result.entries()
        entries.forEach { (_, resource) ->
            val icon = resource.getField("icon") as CDAAsset?
            val categoryGroupId = (resource.getField("category_id") as Number).toInt()

            icon?.let {
                val url = icon.url()

                mapOfCategoryImages[categoryGroupId.toString()] = url
            }
        }

        val menuUtil = MenuUtil(activity)
        menuUtil.setCategoryImagesFromCms(mapOfCategoryImages)
    }
}
