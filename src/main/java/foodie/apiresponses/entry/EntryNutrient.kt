/*
 * Nutrient row read by Gson; amountG comes from amount_g as a Double, and its precision is kept as
 * a separate string.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EntryNutrient(
        @SerializedName("gdsn_code")
        val gdsnCode: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("amount_g")
        val amountG: Double,
        @SerializedName("amount_precision")
        val amountPrecision: String
) : Serializable
