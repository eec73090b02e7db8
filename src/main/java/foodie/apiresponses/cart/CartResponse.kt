/*
 * Cart fetch response wrapping a Message, with an emptiness shortcut over its shopping items.
 */
package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CartResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: Message,
    @SerializedName("trId")
    val trId: String
) : Serializable {
    /**
     * A null item list and an empty one both count as empty.
     */
    val isEmpty: Boolean
        get() = message.shoppingList.shoppingListItems.isNullOrEmpty()
}
