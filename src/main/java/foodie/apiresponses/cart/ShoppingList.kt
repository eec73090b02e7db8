/*
 * Gson maps a shopping-list JSON object onto these Kotlin properties, with each @SerializedName
 * giving the JSON key for the property below it, and Serializable lets the object travel through
 * Java serialization.
 */
package foodie.apiresponses.cart

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The counts, the totals, the alcohol flag and the item list are var, so they can change after
 * parsing while the identifying fields stay fixed. Because this is a data class, such changes also
 * change the results of equals and hashCode.
 */
data class ShoppingList(
    @SerializedName("name")
    val name: String,
    @SerializedName("guid")
    val guid: String,
    @SerializedName("last_updated_at")
    val lastUpdatedAt: String,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("creator")
    val creator: String,
    @SerializedName("updater")
    val updater: String,
    @SerializedName("crc")
    val crc: String,
    @SerializedName("num_items")
    var numItems: Int,
    @SerializedName("total_amount")
    var totalAmount: Int,
    @SerializedName("assortment_group_id")
    val assortmentGroupId: Int,
    @SerializedName("campaigns")
    val campaigns: List<Any>,
    @SerializedName("shopping_list_items")
    var shoppingListItems: MutableList<ShoppingItem>,
    @SerializedName("contains_alcohol")
    var containsAlcohol: Boolean,
    @SerializedName("total_price")
    var totalPrice: Double,
    @SerializedName("total_price_w_tax")
    val totalPriceWTax: Double,

    @SerializedName("currency")
    val currency: String
) : Serializable {

}
