package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName

/**
 * ean is a Long here, not a String, so leading zeros are not kept.
 */
data class StockLevel(
        @SerializedName("ean") val ean: Long,
        @SerializedName("stock_level") val stockLevel: Int
)
