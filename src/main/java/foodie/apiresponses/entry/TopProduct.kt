/*
 * Gson-mapped product with its names, marketing text, attributes, colour variants and entries.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * colorVariants is read from the JSON key variant_attribute_digest; the annotation, not the
 * property name, decides the key.
 */
data class TopProduct(
    @SerializedName("id") val id: Int,
    @SerializedName("ext_id") val extId: String,
    @SerializedName("name") val name: String,
    @SerializedName("long_name") val longName: String,
    @SerializedName("marketing_text") val marketingText: String,
    @SerializedName("product_attributes") val productAttributes: List<ProductAttribute>,
    @SerializedName("variant_attribute_digest") val colorVariants: List<ColorVariant>,
    @SerializedName("entries") val entries: List<Entry>
) : Serializable
