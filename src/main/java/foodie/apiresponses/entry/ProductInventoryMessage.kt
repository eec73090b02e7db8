/*
 * Holds the stock level list found under ProductInventoryResponse's message field.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

data class ProductInventoryMessage(
        @SerializedName("stock_level")
        val stockLevel: List<StockLevel>)
