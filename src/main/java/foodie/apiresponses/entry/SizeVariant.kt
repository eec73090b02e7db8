/*
 * Gson-mapped size option of a product, keyed by its EAN string.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SizeVariant(
    @SerializedName("ean")
    val ean: String,
    @SerializedName("size")
    val size: String,
) : Serializable {
    /**
     * EAN is zero-padded to 13 characters, so "4006" yields "0000000004006"; longer values pass
     * unchanged.
     */
    val variantImage: String
        get() = "https://images.example/v1/w220/product/ean/${
            ean.padStart(13, '0')
        }_kuva1.jpg"
}
