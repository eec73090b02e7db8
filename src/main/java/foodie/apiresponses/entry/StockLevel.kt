package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

/**
 * ean is an Int here, not a String, so leading zeros are not kept.
 */
data class StockLevel(
        @SerializedName("ean") val ean: Int,
        @SerializedName("stock_level") val stockLevel: Int
)
