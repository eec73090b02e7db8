package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Allergens for api call to get BarcodeEntry.
 * @param [gdsn_code] The code for this allergen.
 * @param [name] The name for this allergen.
 * @param [containment_level] The containment level for this allergen.
 */
data class Allergens(
    @SerializedName("gdsn_code")
    val gdsn_code: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("containment_level")
    val containment_level: String,
): Serializable
