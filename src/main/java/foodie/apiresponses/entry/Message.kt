/*
 * Wraps the single TopProduct read from the JSON key top_product.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Message (
        @SerializedName("top_product")
        val topProduct: TopProduct
): Serializable
