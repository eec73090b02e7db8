/*
 * Entry maps one product record from the API through Gson's SerializedName keys, and adds derived
 * values for display and the cart. The derived members turn the type string into a ProductType and
 * choose a display name. They also build an aisle label and a sort key from the store-specific and
 * global location lists, a product image address, a quantity label, and ShoppingItem instances.
 * Two private guards check that the first element of each location list has nested entries before
 * the getters dereference it with first(). Store locations win over global ones in aisleText and
 * productLocationDetails, while aisleSortKey reads only the global list. aisleText resolves string
 * resources through AnalyticsApplication.context, so that context must be available whenever it is
 * read.
 */
package foodie.apiresponses.entry

import com.lordalio.Foodie.R
import com.google.gson.annotations.SerializedName
import foodie.apiresponses.cart.ShoppingItem
import foodie.apiresponses.cart.Tag
import foodie.apiresponses.search.Category
import foodie.apiresponses.search.Keyword
import foodie.apiresponses.search.Price
import foodie.apiresponses.search.StoreProduct
import foodie.master.AnalyticsApplication
import java.io.Serializable
import java.text.DecimalFormat
import java.util.Locale

/**
 * Every constructor parameter is also a data class property, so equals, hashCode and copy cover
 * the whole record. Java serialization of an Entry also writes its nested field objects, so they
 * must be serializable too. Defaults such as subname = "" or orderable = true apply only when this
 * constructor runs; when Gson builds an instance without calling it, missing JSON keys leave those
 * fields at the JVM zero value instead.
 */
data class Entry(
    @SerializedName("ean") val ean: String,
    @SerializedName("sku") val sku: String,
    @SerializedName("name") val name: String,
    @SerializedName("subname") var subname: String = "",
    @SerializedName("used_price") var usedPrice: String,
    @SerializedName("quantity") val quantity: Double,
    @SerializedName("avg_quantity") val avgQuantity: Double,
    @SerializedName("quantity_increment") val quantityIncrement: Double,
    @SerializedName("unit_name") val unitName: String?,
    @SerializedName("favourite") var favourite: Boolean,
    @SerializedName("images") val images: Int,
    @SerializedName("product_class") val productClass: String?,
    @SerializedName("num_likes") val numLikes: Int,
    @SerializedName("num_dislikes") val numDislikes: Int,
    @SerializedName("foodie_meter") val foodieMeter: Double,
    @SerializedName("type") val typeString: String = "",
    @SerializedName("orderable") val orderable: Boolean = true,
    @SerializedName("deliverable") val deliverable: Boolean = true,
    @SerializedName("contains_alcohol") val containsAlcohol: Boolean = false,
    @SerializedName("locker_deliverable") val lockerDeliverable: Boolean,
    @SerializedName("origin") val origin: String,
    @SerializedName("commentable") val commentable: Boolean,
    @SerializedName("aisle_detail") val aisleDetail: String,
    @SerializedName("choosable_variants") val choosableVariants: Boolean,
    @SerializedName("stock_level") val stockLevel: Double,
    @SerializedName("brand_name") val brandName: String?,
    @SerializedName("integration_id") val integrationId: String,
    @SerializedName("description") val description: String?,
    @SerializedName("long_name") val longName: String,
    @SerializedName("aisle") val aisle: String?,
    @SerializedName("aisle_number") val aisleNumber: Int,
    @SerializedName("price") var price: Double,
    @SerializedName("pricehash") val priceHash: Price,
    @SerializedName("total_deposit") var totalDeposit: Double?,
    @SerializedName("comp_price") var compPrice: Double,
    @SerializedName("pricing_unit") var pricingUnit: String?,
    @SerializedName("package_size") val packageSize: Double,
    @SerializedName("comp_unit") var compUnit: String?,
    @SerializedName("unit_of_measure") var unitOfMeasure: String?,
    @SerializedName("scale_product") val scaleProduct: Boolean,
    @SerializedName("sales_restriction") val salesRestriction: String,
    @SerializedName("pos_info_text") val posInfoText: String,
    @SerializedName("vat_rate") val vatRate: Double,
    @SerializedName("vat_class") val vatClass: Int,
    @SerializedName("age_limit") val ageLimit: Int,
    @SerializedName("segment_campaigns") val segmentCampaigns: List<Any>,
    @SerializedName("price_w_tax") val priceWTax: Double,
    @SerializedName("comp_price_w_tax") val compPriceWTax: Double,
    @SerializedName("currency") val currency: String,
    @SerializedName("formatted") val formatted: Boolean,
    @SerializedName("entry_attributes") val entryAttributes: List<Any>,
    @SerializedName("entry_user_notes") val entryUserNotes: List<Any>,
    @SerializedName("tags") val tags: List<Tag>,
    @SerializedName("product_attributes") val productAttributes: List<ProductAttribute>?,
    @SerializedName("has_variants") val hasVariants: Boolean,
    @SerializedName("product_locations") val productLocations: List<ProductLocation>?,
    @SerializedName("store_product_locations") val storeProductLocations: List<StoreProductLocation>?,
    @SerializedName("product_images") val productImages: List<ImageId>,
    @SerializedName("in_selection") val inSelection: Boolean,
    @SerializedName("visible") val visible: Boolean,
    @SerializedName("keywords") val keywords: List<Keyword>,
    @SerializedName("assortment_group_id") val assortmentGroupId: Int,
    @SerializedName("ingredients") val ingredients: String,
    @SerializedName("categories") val categories: List<Category>?,
    @SerializedName("preferences") val preferences: List<Any>,
    @SerializedName("last_indexed_at") val lastIndexedAt: String,
    @SerializedName("store_product") val storeProduct: StoreProduct,
    @SerializedName("image_guid") val imageGuid: String,
    @SerializedName("reason") val reason: Reason,
    @SerializedName("pt_category_id") val ptCategoryId: Int,
    @SerializedName("popularity") val popularity: Double,
    @SerializedName("has_details") val hasDetails: Boolean,
    @SerializedName("details_supplier") val detailsSupplier: String,
    @SerializedName("kj") val kj: Int,
    @SerializedName("kcal") val kcal: Int,
    @SerializedName("protein") val protein: Double,
    @SerializedName("carbohydrate") val carbohydrate: Double,
    @SerializedName("fat") val fat: Double,
    @SerializedName("fiber") val fiber: Double,
    @SerializedName("sugar") val sugar: Double,
    @SerializedName("fat_saturated") val fatSaturated: Double,
    @SerializedName("sodium") val sodium: Double,
    @SerializedName("salt_percentage") val saltPercentage: Double,
    @SerializedName("fat_percentage") val fatPercentage: Double,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String,
    @SerializedName("avg_rating") val avgRating: Double,
    @SerializedName("custom") val custom: Boolean,
    @SerializedName("data_source_id") val dataSourceId: Int,
    @SerializedName("classified_at") val classifiedAt: String,
    @SerializedName("special_order") val specialOrder: Boolean,
    @SerializedName("active") val active: Boolean,
    @SerializedName("num_stores") val numStores: Int,
    @SerializedName("display_group_ext_id") val displayGroupExtId: String,
    @SerializedName("name_35") val name35: String,
    @SerializedName("gross_weight") val grossWeight: Double,
    @SerializedName("net_weight") val netWeight: Double,
    @SerializedName("height") val height: Double,
    @SerializedName("width") val width: Double,
    @SerializedName("depth") val depth: Double,
    @SerializedName("weight") val weight: Double,
    @SerializedName("net_content_value") val netContentValue: Double,
    @SerializedName("net_content_unit") val netContentUnit: String,
    @SerializedName("nutrient_ref_value") val nutrientRefValue: Int,
    @SerializedName("nutrient_ref_unit") val nutrientRefUnit: String,
    @SerializedName("convenience_level") val convenienceLevel: String,
    @SerializedName("temperature_storage_max") val temperatureStorageMax: Int?,
    @SerializedName("temperature_storage_min") val temperatureStorageMin: Int?,
    @SerializedName("temperature_tolerance_min") val temperatureToleranceMin: Int?,
    @SerializedName("temperature_tolerance_max") val temperatureToleranceMax: Int?,
    @SerializedName("manufacturer_gln") val manufacturerGln: String,
    @SerializedName("entry_gpc_category_id") val entryGpcCategoryId: Int,
    @SerializedName("entry_packaging_type_id") val entryPackagingTypeId: Int,
    @SerializedName("entry_h_phrase_additional_info") val entryHPhraseAdditionalInfo: String,
    @SerializedName("entry_p_phrase_additional_info") val entryPPhraseAdditionalInfo: String,
    @SerializedName("gross_weight_unit") val grossWeightUnit: String,
    @SerializedName("net_weight_unit") val netWeightUnit: String,
    @SerializedName("height_unit") val heightUnit: String,
    @SerializedName("width_unit") val widthUnit: String,
    @SerializedName("depth_unit") val depthUnit: String,
    @SerializedName("temperature_unit") val temperatureUnit: String,
    @SerializedName("hide_from_promotions") val hideFromPromotions: Boolean,
    @SerializedName("dropshippable") val dropshippable: Boolean,
    @SerializedName("dropship_earliest") val dropshipEarliest: Int,
    @SerializedName("dropship_latest") val dropshipLatest: Int,
    @SerializedName("facet_attributes") val facetAttributes: List<FacetAttribute>,
    @SerializedName("num_comments") val numComments: Int,
    @SerializedName("has_recipes") val hasRecipes: Boolean,
    @SerializedName("manufacturer") val manufacturer: Manufacturer,
    @SerializedName("user_preferences") val userPreferences: Any?,
    @SerializedName("entry_labels") val entryLabels: List<EntryLabel>?,
    @SerializedName("enumbers") val enumbers: Any?,
    @SerializedName("feed_items") val feedItems: List<Any>,
    @SerializedName("entry_packaging_type") val entryPackagingType: EntryPackagingType,
    @SerializedName("entry_packaging_recycling") val entryPackagingRecycling: Any,
    @SerializedName("entry_h_phrase") val entryHPhrase: Any,
    @SerializedName("entry_p_phrase") val entryPPhrase: Any,
    @SerializedName("entry_gpc_category") val entryGpcCategory: EntryGpcCategory,
    @SerializedName("entry_gpc_attributes") val entryGpcAttributes: List<Any>,
    @SerializedName("entry_additives") val entryAdditives: List<Additives>,
    @SerializedName("entry_ingredient_features") val entryIngredientFeatures: List<Any>,
    @SerializedName("entry_nutritional_properties") val entryNutritionalProperties: List<EntryPackagingType>?,
    @SerializedName("entry_feature_benefits") val entryFeatureBenefits: List<Any>,
    @SerializedName("entry_s_phrases") val entrySPhrases: List<Any>,
    @SerializedName("entry_allergens") val entryAllergens: List<Allergens>,
    @SerializedName("entry_characteristics") val entryCharacteristics: List<EntryChars>,
    @SerializedName("entry_nutrients") val entryNutrients: List<EntryNutrient>,
    @SerializedName("entry_vitamins") val entryVitamins: List<EntryVitamins>,
    @SerializedName("entry_hazard_symbols") val entryHazardSymbols: List<Any>,
    @SerializedName("entry_warning_pictograms") val entryWarningPictograms: List<WarningImage>,
    @SerializedName("category_path") val categoryPath: List<CategoryPath>,
    @SerializedName("gross_weight_g") val grossWeightG: Double,
    @SerializedName("net_weight_g") val netWeightG: Double,
    @SerializedName("height_mm") val heightMm: Double,
    @SerializedName("width_mm") val widthMm: Double,
    @SerializedName("depth_mm") val depthMm: Double,
    @SerializedName("temperature_storage_max_c") val temperatureStorageMaxC: Double,
    @SerializedName("temperature_storage_min_c") val temperatureStorageMinC: Double,
    @SerializedName("temperature_tolerance_max_c") val temperatureToleranceMaxC: Double,
    @SerializedName("temperature_tolerance_min_c") val temperatureToleranceMinC: Double,
    @SerializedName("id") val id: Int,
    @SerializedName("amount") val amount: Double,
    @SerializedName("allow_replace") val allowReplace: Boolean,
    @SerializedName("attributes") val attributes: List<String>,
    @SerializedName("notes") val notes: List<String>,
    @SerializedName("consignment_id") val consignmentId: Any,
    @SerializedName("external_data") val externalData: Any,
    @SerializedName("availabilities") val availabilities: List<Availability>,
    @SerializedName("unit_price") val unitPrice: UnitPrice,
    @SerializedName("row_price") val rowPrice: RowPrice,
    @SerializedName("on_order") val onOrder: Boolean,
    @SerializedName("in_store") val inStore: Boolean,
    @SerializedName("energy_info") val energyInfo: EnergyInfo,
    @SerializedName("master_product_id") val masterProductId: String,
    @SerializedName("sales_unit_name") val salesUnitName: String?
) : Serializable {
    // KT and PT are matched against typeString in type, and MEASURED against productClass in
    // createShoppingItem.
    companion object {
        const val KT = "KT"
        const val PT = "PT"
        const val MEASURED = "measured"
        const val PACKAGE = "package"
        const val PICKED = "picked"
    }
    // The getter recomputes on each read and matches case-sensitively. Any other string, including
    // the default "", maps to ProductType.UNDEFINED, so "kt" would not match KT.
    val type: ProductType
        get() = when (typeString) {
            KT -> ProductType.KT
            PT -> ProductType.PT
            else -> ProductType.UNDEFINED
        }

    // Only an exactly empty name falls back, so a name of spaces is still shown as is.
    val displayName: String
        get() = if (name.isEmpty()) longName else name


    // The result is nullable because the final fallback is the nullable aisle field.
    val aisleText: String?
        get() {
            //Always store product location has precedence over global product location.
            if (!storeProductLocations.isNullOrEmpty() || !productLocations.isNullOrEmpty()) {
                // hasStoreProductLocation has already confirmed that the first element's locations
                // list is non-empty, so first() below cannot throw.
                if (hasStoreProductLocation()) {
                    // apply and let are inline, so the return inside them exits the getter itself
                    // with the formatted label.
                    storeProductLocations!!.first().apply {
                        location.locations.first().let {
                            // The zone of the first store location is inserted into the
                            // product_aisle string resource.
                            return AnalyticsApplication.context.getString(R.string.product_aisle, it.zone)
                        }
                    }
                } else if (hasProductLocation()) {
                    // The global branch returns the concatenated labels when it is flagged as area
                    // text and they are non-empty. Otherwise a missing or empty zone falls back to
                    // aisle, and any other zone is formatted with the same product_aisle resource
                    // as the store branch.
                    productLocations!!.first().allocationWithZonePriority.let {
                        return if(it.isAreaText && it.concatenatedLabels.isNotEmpty()) it.concatenatedLabels
                        else if(it.zone.isNullOrEmpty()) aisle else AnalyticsApplication.context.getString(R.string.product_aisle, it.zone)
                    }
                }
            }
            // This is reached when both lists are null or empty, or when neither first element
            // passes its guard.
            return aisle
        }

    // Only the global productLocations feed the sort key; store locations are ignored here. When
    // that list has entries, the first aisleNumbers value of the first location is used, falling
    // back to aisle or "" if it is empty. Without locations the key is aisle, or "" when aisle is null.
    val aisleSortKey: String
        get() {
            // A null or empty global list skips location data entirely. aisle = null yields "", so
            // sorting never sees a null key.
            if (productLocations.isNullOrEmpty()) return aisle?:""
            else {
                // apply is inline, so the return inside let exits the getter with the first aisle
                // number. If aisleNumbers is empty, firstOrNull gives null and execution continues
                // to the fallback below.
                productLocations.first().apply {
                    aisleNumbers.firstOrNull()?.let {
                        return it
                    }
                }
                return aisle?:""
            }
        }

    // The EAN is left-padded with zeros to 13 characters before it is placed in the file name. For
    // example, "123" becomes "0000000000123", while a 13-character or longer EAN is used
    // unchanged. The string is rebuilt on every read.
    val entryImage: String get() =
            "https://cdn.foodie.example/v1/w220/product/ean/" +
                    "${this.ean.padStart(13, '0')}_kuva1.jpg"

    // avgQuantity is used when it is non-zero and gets a "~" prefix; otherwise the exact quantity
    // is used without a prefix. For example, avgQuantity 0.5 with unitName "KG" gives "~0.5 kg",
    // and avgQuantity 0.0 with quantity 2.0 and unitName "pcs" gives "2 pcs".
    val displayQuantity: String
        get() {
            // The pattern keeps at most three decimals and drops trailing zeros, so 1.23456 prints
            // as "1.235" and 2.0 as "2".
            val decimalFormat = DecimalFormat("0.###")
            // This local shadows the quantity property for the rest of the getter.
            val quantity = if (avgQuantity == 0.0) quantity else avgQuantity
            // A null unitName becomes "", which suppresses the whole label below. Lowercasing
            // follows the device locale, so the output for some letters depends on language
            // settings.
            val unit = unitName?.toLowerCase(Locale.getDefault()) ?: ""
            val average = if (avgQuantity == 0.0) "" else "~"
            // Both a zero quantity and a missing unit give an empty label rather than a bare
            // number or unit.
            return if (quantity != 0.0 && unit.isNotEmpty()) {
                "$average${decimalFormat.format(quantity)} $unit"
            } else {
                ""
            }
        }

    fun createShoppingItem(): ShoppingItem {
        // Measured products start with their average quantity, and every other class starts with
        // one unit. productClass equal to null does not match MEASURED, so it also yields 1.0.
        val amount = if (productClass.equals(MEASURED)) avgQuantity else 1.0
        // This delegates to the overload below, so both paths build the item the same way.
        return createShoppingItem(amount)
    }

    // The item embeds this entry and the given amount; every other argument is a fixed literal, so
    // callers set nothing else here.
    fun createShoppingItem(amount: Double) = ShoppingItem("", -1, amount, "", "", true, "", "", false, 0.0, emptyList(), emptyList(), emptyList(), this, null, "", "", false)

    // This is true when either guard passes, which matches the cases where productLocationDetails
    // returns a non-null value.
    fun hasAnyProductLocation() = hasStoreProductLocation() || hasProductLocation()

    // The result is a Triple of comma-joined labels, the floor, and the store id, or null when
    // neither location kind passes its guard.
    fun productLocationDetails(): Triple<String, String, String>? {
        // The when expression chooses the first store location if its guard passes, otherwise the
        // first global location, otherwise null. Its type is Any?, so the type check below selects
        // the field layout.
        when {
            // Store locations join the labels of all their locations and take the floor of the
            // first. For example, labels "A1" and "A2" give "A1,A2".
            hasStoreProductLocation() -> storeProductLocations!!.first()
            // Global locations use only the first allocation, joining its section labels and
            // taking its floor.
            hasProductLocation() -> productLocations!!.first()
            else -> null
        }?.let {
            return when (it) {
                is StoreProductLocation -> it.location.run { Triple(this.locations.joinToString(",") { it.label }, this.locations.first().floor, this.storeId) }
                is ProductLocation -> it.location.run { Triple(this.allocations.first().sections.joinToString(",") { it.label }, this.allocations.first().floor, this.storeId) }
                else -> null
            }
        }
        // This is reached only when the when expression above produced null.
        return null
    }

    // The second condition makes the guard fail when the first store location has an empty
    // locations list. That is why the callers above can use !! and first() without a separate
    // emptiness check.
    private fun hasStoreProductLocation() = !storeProductLocations.isNullOrEmpty() && storeProductLocations.first().location.locations.isNotEmpty()
    // Global locations pass only when the first element has at least one allocation, because
    // productLocationDetails reads allocations.first().
    private fun hasProductLocation() = !productLocations.isNullOrEmpty() && productLocations.first().location.allocations.isNotEmpty()
}
