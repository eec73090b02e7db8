/*
 * Holds one Gson-mapped, Serializable cart line and lets callers step its amount and show it as
 * text. updateAmount changes amount according to the entry's product class. amountString reads
 * that same amount each time it is accessed, so text fetched after a step shows the new value.
 * Unknown product classes yield an empty string and are reported to Crashlytics.
 */
package foodie.apiresponses.cart

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.annotations.SerializedName

import foodie.apiresponses.entry.Entry

import java.io.Serializable
import java.text.DecimalFormat
import java.util.Locale

data class ShoppingItem(
    @SerializedName("id") val id: String,
    @SerializedName("status") val status: Int,
    @SerializedName("amount") var amount: Double,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("creator") val creator: String,
    @SerializedName("allow_replace") var allowReplace: Boolean,
    @SerializedName("updated_at") val updatedAt: String,
    @SerializedName("updater") val updater: String,
    @SerializedName("bought") var bought: Boolean,
    @SerializedName("total_price") val totalPrice: Double,
    @SerializedName("attributes") val attributes: List<Any>,
    @SerializedName("notes") var notes: List<Note>?,
    @SerializedName("notesStringList") var notesStringList: List<String>?,
    @SerializedName("entry") val entry: Entry,
    @SerializedName("user_item") val userItem: UserItem?,
    @SerializedName("recipe_name") val recipeName: String,
    @SerializedName("recipe_guid") val recipeGuid: String,
    @SerializedName("isPopupOpen") var isPopupOpen: Boolean
) : Serializable {

    /**
     * Moves amount one step up or down with no lower bound, so repeated decrements can go
     * negative.
     */
    fun updateAmount(add: Boolean) {
        val increase = if (add) 1 else -1
        // Measured products step by their increment, or 0.1 when none is set
        amount += if (entry.productClass.equals("measured")) {
            // Compares against a small tolerance rather than zero so a double increment that is
            // near zero also falls back to 0.1.
            if (entry.quantityIncrement < 0.00001)
                0.1 * increase
            else
                entry.quantityIncrement * increase
        } else {
            // Packaged, picked and unknown classes all step by whole units, e.g. 2.0 becomes 3.0.
            increase.toDouble()
        }
    }

    val amountString: String get() {
        // Prints up to three decimals and drops trailing zeros, so 2.0 shows as "2" and 0.1 as
        // "0.1".
        val df = DecimalFormat("0.###")
        return when {
            // Truncates amount to an integer count, so 2.7 packs show as "2 x".
            entry.productClass.equals("package") ->
                "${(amount).toInt()} x ${df.format(entry.quantity)} ${entry.unitName?.lowercase(Locale.getDefault()) ?: ""}"

            entry.productClass.equals("measured") -> "~${df.format(amount)} ${entry.unitName?.lowercase(Locale.getDefault()) ?: ""}"
            // Multiplies the count by the average quantity, so amount 3 with avgQuantity 0.2 gives
            // "~0.6" plus the unit.
            entry.productClass.equals("picked") ->
                "~" + df.format((amount) * entry.avgQuantity) + " " + entry.unitName?.lowercase(Locale.getDefault())
                    .orEmpty()

            else -> {
                // Reports the unexpected class without throwing, so the display still gets an
                // empty string.
                FirebaseCrashlytics.getInstance()
                    .recordException(IllegalArgumentException("Unexpected product class ${entry.productClass} for product ${entry.id}"))
                ""
            }
        }
    }

}
