package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Additives object for api call to get BarcodeEntry.
 * @param [gdsn_code] The code for this additive.
 * @param [name] The name of the additive.
 */
data class Additives(
    @SerializedName("gdsn_code")
    val gdsn_code: String,
    @SerializedName("name")
    val name: String,
): Serializable
