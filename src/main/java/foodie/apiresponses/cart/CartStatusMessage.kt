/*
 * Maps shopping_list as a plain string, unlike Message's nested ShoppingList object.
 */
package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName

data class CartStatusMessage(
    @SerializedName("shopping_list")
    val shoppingList: String
)
