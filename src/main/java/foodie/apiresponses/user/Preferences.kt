/*
 * Groups every per-food and per-diet preference entry of a user API response into one object, with
 * each JSON key mapped by Gson to its own typed field.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The JSON keys (for example low_carb and glutein) must match the wire spelling exactly, so
 * renaming a Kotlin property leaves parsing unchanged but editing an annotation string does not.
 * Java serialization of this object succeeds only if every field's type is Serializable too.
 */
data class Preferences(
    @SerializedName("beef")
    val beef: Beef,
    @SerializedName("cereal")
    val cereal: Cereal,
    @SerializedName("citrus")
    val citrus: Citrus,
    @SerializedName("egg")
    val egg: Egg,
    @SerializedName("fish")
    val fish: Fish,
    @SerializedName("glutein")
    val glutein: Glutein,
    @SerializedName("lactose")
    val lactose: Lactose,
    @SerializedName("lamb")
    val lamb: Lamb,
    @SerializedName("meat")
    val meat: Meat,
    @SerializedName("milk")
    val milk: Milk,
    @SerializedName("nuts")
    val nuts: Nuts,
    @SerializedName("pork")
    val pork: Pork,
    @SerializedName("poultry")
    val poultry: Poultry,
    @SerializedName("shellfish")
    val shellfish: Shellfish,
    @SerializedName("soy")
    val soy: Soy,
    @SerializedName("cheap")
    val cheap: Cheap,
    @SerializedName("domestic")
    val domestic: Domestic,
    @SerializedName("fairtrade")
    val fairtrade: Fairtrade,
    @SerializedName("heart")
    val heart: Heart,
    @SerializedName("low_carb")
    val lowCarb: LowCarb,
    @SerializedName("organic")
    val organic: Organic,
    @SerializedName("vegan")
    val vegan: Vegan,
    @SerializedName("vegetarian")
    val vegetarian: Vegetarian
) : Serializable
