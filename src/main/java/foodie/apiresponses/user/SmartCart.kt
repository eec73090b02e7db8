/*
 * Groups four smart-cart sections read from the JSON keys cart, you-may-need, try and generic; try
 * needs backticks because it is a Kotlin keyword.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName

data class SmartCart(
        @SerializedName("cart")
        val cart: Cart,
        @SerializedName("you-may-need")
        val youMayNeed: YouMayNeed,
        @SerializedName("try")
        val `try`: Try,
        @SerializedName("generic")
        val generic: Generic
)
