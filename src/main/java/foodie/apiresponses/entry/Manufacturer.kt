package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * name may be missing, so it is nullable.
 */
data class Manufacturer(
    @SerializedName("name") val name: String?
) : Serializable
