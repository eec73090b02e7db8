/*
 * Gson-mapped message pairing ExtraFees with a cart ShoppingList; unlike the entry models, it is
 * not Serializable.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

import foodie.apiresponses.cart.ShoppingList

data class AvailabilityMessage(
    @SerializedName("extra_fees")
    val extraFees: ExtraFees,
    @SerializedName("shopping_list")
    val shoppingList: ShoppingList
)
