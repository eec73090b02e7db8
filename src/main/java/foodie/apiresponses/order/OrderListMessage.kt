/*
 * Holds one page of an order list from Gson: the orders, the page index, the page count and the
 * result totals.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName

data class OrderListMessage(
        @SerializedName("num_results")
        val numResults: Int,
        val orders: List<Order>,
        val page: Int,
        val pages: Int,
        @SerializedName("total_num_results")
        val totalNumResults: Int,
        val error: String
)
