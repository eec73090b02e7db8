package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A localised name; only the "fi" text is read.
 */
data class Name(
    @SerializedName("fi") val fi: String
) : Serializable
