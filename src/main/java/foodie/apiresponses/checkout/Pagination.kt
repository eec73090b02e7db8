/*
 * Gson fills six paging counters from snake_case JSON keys into non-null Ints; unlike the other
 * classes in this package, this one is not Serializable.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

data class Pagination(

    @SerializedName("page_size")
    val pageSize: Int,

    @SerializedName("page")
    val page: Int,

    @SerializedName("next_page")
    val nextPage: Int,

    @SerializedName("prev_page")
    val prevPage: Int,

    @SerializedName("total_pages")
    val totalPages: Int,

    @SerializedName("total_count")
    val totalCount: Int
)
