package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Aggregations object for api call to get BarcodeEntry.
 * @param [attributeSuggestions] The list of suggested attributes
 * @param [brands] The list of suggested brands.
 * @param [categories] The list of suggested categories.
 */
data class Aggregations(
    @SerializedName("attribute_suggestions")
    val attributeSuggestions: List<AttributeSuggestion>?,
    @SerializedName("brands")
    val brands: List<Brand>?,
    @SerializedName("categories")
    val categories: List<Category>?,
): Serializable
