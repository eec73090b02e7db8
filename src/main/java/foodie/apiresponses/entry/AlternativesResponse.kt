package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

/**
 * Root obect for api call to get seachAlternatives.
 *@param [status] The responses status.
 * @param [message] The requested entries list in the Json.
 * @param [numResults] The number of results from the search.
 * @param [numPages] The number of pages for the requested search.
 * @param [page] The requested page number.
 * @param [trId] The transaction ID for the request.
 */

data class AlternativesResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: AlternativesMessage,
    @SerializedName("num_results")
    val numResults: Int,
    @SerializedName("num_pages")
    val numPages: Int,
    @SerializedName("page")
    val page: Int,
    @SerializedName("trId")
    val trId: String,

)
