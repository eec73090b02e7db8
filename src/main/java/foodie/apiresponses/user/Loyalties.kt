/*
 * Maps one loyalty membership whose JSON nests the retail chain and card id inside a "loyalty"
 * object, matched by the nested Loyalty type.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One loyalty membership of the profile; Profile is Serializable, so this and Loyalty are too.
 */
data class Loyalties(
    @SerializedName("loyalty") val loyalty: Loyalty
) : Serializable {

    data class Loyalty(
        @SerializedName("retail_chain") val retailChain: String,
        @SerializedName("card_id") val cardId: String
    ) : Serializable
}
