package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A tag of an entry; Entry is Serializable, so this is too.
 */
data class Tag(
    @SerializedName("name") val name: String
) : Serializable
