/*
 * CartResponse payload pairing the current and saved shopping lists, mapped from snake_case keys.
 */
package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Message(
    @SerializedName("shopping_list")
    val shoppingList: ShoppingList,
    @SerializedName("saved_shopping_list")
    val savedShoppingList: savedShoppingList
) : Serializable
