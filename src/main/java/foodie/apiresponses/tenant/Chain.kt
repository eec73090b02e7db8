/*
 * Gson model pairing a chain's name with its search phrases URL.
 */
package foodie.apiresponses.tenant

import com.google.gson.annotations.SerializedName

data class Chain(
    @SerializedName("name")
    val name: String,
    @SerializedName("search_phrases_url")
    val searchPhrasesUrl: String
)
