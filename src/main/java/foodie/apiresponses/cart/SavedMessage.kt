/*
 * Gson maps a saved-lists payload into user shopping lists plus untyped group lists, both
 * defaulting empty.
 */
package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName

data class SavedMessage(
    @SerializedName("user_shopping_lists") val userShoppingLists: List<ShoppingList> = listOf(),
    @SerializedName("group_shopping_lists") val groupShoppingLists: List<Any> = listOf()
)
