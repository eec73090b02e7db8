/*
 * Builds a search request as a JSON object nested under a "message" key. createQuery turns its
 * arguments into optional parts: phrase matching, brand and category aggregations, category-id and
 * brand-name filters, and sorting. It then adds the offset and store GUID. Phrase, aggregation and
 * sort parts are written as templated JSON text that JSONObject parses, while filters are built
 * with put calls.
 */
package foodie.search

import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

class SearchQueryFactory(
        val gson: Gson
) {
    enum class SortingDirection(val value: String) {
        ASC("asc"),
        DESC("desc")
    }

    enum class SortingField(val value: String) {
        NAME("name.raw"),
        PRICE("comp_price")
    }

    fun createQuery(
            storeGuid: String,
            matchPhrase: String? = null,
            language: String? = "fi",
            includeBrands: Boolean = false,
            brandsSize: Int = 20,
            filterBrandNames: List<String>? = null,
            includeCategories: Boolean = false,
            filterCategoryIds: List<String>? = null,
            offset: Int = 0,
            limit: Int? = null,
            sort: Pair<SortingDirection, SortingField>? = null
    ): JSONObject {
        val result = JSONObject()
        val aggregations = JSONArray()
        val filters = JSONArray()

        // Gson produces a quoted, escaped JSON string literal for the phrase
        val query = if (matchPhrase != null) gson.toJson(matchPhrase) else null
        // Phrase and language are interpolated into JSON text. The phrase is already a quoted
        // literal, but language is quoted here, so a null language becomes the string "null".
        if (query != null) {
            result.put(
                    "match_phrase",
                    JSONObject(
                            """
                { 
                    "phrase": $query,
                    "language": "$language"
                }
            """
                    )
            )
        }

        if (includeBrands) {
            aggregations.put(
                    JSONObject(
                            """
                {
                    "field_values": {
                        "field": "brand_name.raw",
                        "name": "brands",
                        "size": $brandsSize
                    }
                }
            """
                    )
            )
        }
        if (includeCategories) {
            aggregations.put(
                    JSONObject(
                            """ 
                {
                    "categories": {
                        "name": "categories"
                    }
                }
            """
                    )
            )
        }

        // org.json removes the key when put is given null, so no limit is sent when limit is null.
        result.put("limit", limit)

        // A null or empty filter list adds no filter entry.
        if (!filterCategoryIds.isNullOrEmpty()) {
            filters.put(
                    JSONObject()
                    .put("category_ids", JSONArray(filterCategoryIds))
            )
        }

        if (!filterBrandNames.isNullOrEmpty()) {
            val fieldValue = JSONObject()
            fieldValue.put("field", "brand_name.raw")
            fieldValue.put("values", JSONArray(filterBrandNames))

            filters.put(
                    JSONObject()
                    .put("field_values", fieldValue)
            )
        }

        if (sort != null) {
            // Price sorting uses a "price" key and name sorting a "field" key; for example, (DESC,
            // PRICE) yields price: {direction: "desc", field: "comp_price"}.
            val sortField = if (sort.second == SortingField.PRICE) "price" else "field"
            result.put(
                    "sort",
                    JSONObject("""
                {
                    $sortField: {
                        "direction": "${sort.first.value}",    
                        "field": "${sort.second.value}"
                    }
                }
            """)
            )
        }
        // Filters and aggregations are included only when at least one entry was added.
        if (filters.length() != 0) {
            result.put("filters", filters)
        }
        if (aggregations.length() != 0) {
            result.put("aggregations", aggregations)
        }

        result.put("offset", offset)
        result.put("store_guid", storeGuid)

        // The assembled request is wrapped under "message" in a new outer object.
        return JSONObject().apply { put("message", result) }
    }
}
