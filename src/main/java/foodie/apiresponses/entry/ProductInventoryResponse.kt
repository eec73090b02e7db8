/*
 * Top-level inventory reply: a status code, the ProductInventoryMessage holding stock levels, a
 * result count and a trId string.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

data class ProductInventoryResponse (
        @SerializedName("status")
        val status: Int,
        @SerializedName("message")
        val message: ProductInventoryMessage,
        @SerializedName("num_results")
        val numResults: Int,
        @SerializedName("trId")
        val trId: String)
