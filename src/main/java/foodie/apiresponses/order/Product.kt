/*
 * Holds one order line parsed by Gson, with snake_case JSON keys mapped through SerializedName,
 * and supports Java serialization.
 */
package foodie.apiresponses.order

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Code that builds one directly must pass allowReplace, amount and ean, because the other fields
 * default to null.
 */
data class Product(
    @SerializedName("allow_replace")
    var allowReplace: Boolean,
    var amount: Double,
    val attributes: List<Any>? = null,
    @SerializedName("consignment_id")
    val consignmentId: Any? = null,
    val ean: Long,
    @SerializedName("external_data")
    val externalData: Any? = null,
    val id: Int? = null,
    val notes: List<Any>? = null
) : Serializable
