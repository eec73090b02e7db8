/*
 * Saved-carts reply wrapping a SavedMessage; the status and trId defaults apply to Kotlin
 * constructor calls.
 */
package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName

data class SavedCartsResponse(
    @SerializedName("status")
    val status: Int = 0,
    @SerializedName("message")
    val message: SavedMessage,
    @SerializedName("trId")
    val trId: String = ""
)
