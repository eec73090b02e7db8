/*
 * Describes a saved shopping list as Gson reads it, keeping summary counts and prices beside the
 * full ShoppingList nested under shopping_list.
 */
package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every property here is val, but the nested ShoppingList keeps its own var fields, so its items
 * and totals can still change.
 */
data class savedShoppingList(
    @SerializedName("name")
    val name: String,
    @SerializedName("guid")
    val guid: String,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("creator")
    val creator: String,
    @SerializedName("num_items")
    val numItems: Int,
    @SerializedName("total_amount")
    val totalAmount: Int,
    @SerializedName("shopping_list")
    val shoppingList: ShoppingList,
    @SerializedName("total_price")
    val totalPrice: Double,

    @SerializedName("total_price_w_tax")
    val totalPriceWTax: Double
    ) : Serializable {

}
