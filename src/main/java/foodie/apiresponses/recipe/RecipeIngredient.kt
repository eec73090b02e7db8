/*
 * Holds one recipe ingredient as Gson reads it from JSON, with each property bound to its
 * snake_case key. Implementing Serializable lets instances go through Java serialization.
 * groupOrder and order are two separate integer ordering values, and minAmount and maxAmount sit
 * beside amount.
 */
package foodie.apiresponses.recipe

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RecipeIngredient(
        @SerializedName("name")
        val name : String,
        @SerializedName("amount")
        val amount : Double,
        @SerializedName("amount_type")
        val amountType : String,
        @SerializedName("group_order")
        val groupOrder : Int,
        @SerializedName("order")
        val order : Int,
        @SerializedName("pt_alias_id")
        val ptAliasId : Int,
        @SerializedName("min_amount")
        val minAmount : Double,
        @SerializedName("max_amount")
        val maxAmount : Double,
        @SerializedName("entry_id")
        val entryId : Int,
        @SerializedName("ean")
        val ean : Long
) : Serializable
