/*
 * Vitamin row read by Gson: a Double amount carried together with its unit string from
 * amount_unit.
 */
package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EntryVitamins(
        @SerializedName("gdsn_code")
        val gdsnCode: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("amount")
        val amount: Double,
        @SerializedName("amount_unit")
        val amountUnit: String
) : Serializable
