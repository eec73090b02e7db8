/*
 * Wraps the JSON "list" array as SearchObject items for Gson parsing.
 */
package foodie.apiresponses.search

import com.google.gson.annotations.SerializedName

import foodie.search.SearchObject

data class SearchPhraseList(
        @SerializedName("list")
        var list: List<SearchObject>
)
