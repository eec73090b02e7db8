/*
 * Holds one search phrase as Gson maps it from JSON, each mutable field bound to the key named in
 * its SerializedName annotation.
 */
package foodie.apiresponses.search

import com.google.gson.annotations.SerializedName

/**
 * Only type, popularity, phrase and language are non-nullable; store, category, recipe and brand
 * fields stay null when absent, and opening times keep untyped elements.
 */
data class SearchPhrase (
        @SerializedName("type")
        var type: String,
        @SerializedName("popularity")
        var popularity: Int,
        @SerializedName("phrase")
        var phrase: String,
        @SerializedName("language")
        var language: String,

        @SerializedName("store_guid")
        var storeGuid: String?,
        @SerializedName("store_opening_times")
        var storeOpeningTimes: List<Any>?,

        @SerializedName("category_id")
        var categoryId: String?,
        @SerializedName("category_name")
        var categoryName: String?,

        @SerializedName("recipe_guid")
        var recipeGuid: String?,

        @SerializedName("brand_id")
        var brandId: String?
)
