package foodie.apiresponses.entry

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Why the entry was returned, as a text.
 */
data class Reason(
    @SerializedName("text") val text: String
) : Serializable
