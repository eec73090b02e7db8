/*
 * One product line in an orchestration, mapped by Gson, with its quantity and prices held as
 * doubles.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

/**
 * Master product ID and unit of measure are the only nullable fields, so null values for them are
 * expected.
 */
data class OrchestrationProduct(
    @SerializedName("master_product_id") val masterProductId: String?,
    @SerializedName("sku") val sku: String,
    @SerializedName("quantity") val quantity: Double,
    @SerializedName("unit_price") val unitPrice: Double,
    @SerializedName("total_price") val totalPrice: Double,
    @SerializedName("unit_of_measure") val unitOfMeasure: String?,
    @SerializedName("type") val type: String
)
