/*
 * Holds one price record as Gson reads it from JSON, with each property bound to the key named in
 * its @SerializedName. Per-item figures such as unit, comparison and VAT prices sit beside order
 * totals and the checkout discount, delivery-fee and packaging-fee lists. Implementing
 * Serializable lets the record go through Java serialization when its list element types support
 * it too.
 */
package foodie.apiresponses.search

import com.google.gson.annotations.SerializedName
import foodie.apiresponses.checkout.DeliveryFee
import foodie.apiresponses.checkout.Discount
import foodie.apiresponses.checkout.PackagingFee
import java.io.Serializable

/**
 * Gson's default path for a class without a no-arg constructor skips the constructor, so a missing
 * key leaves a non-null String or List property null and a number zero. Only pricingUnit,
 * compUnit, unitOfMeasure and totalDeposit declare null, and segmentCampaigns elements arrive as
 * Gson's generic maps, lists, strings, numbers or booleans.
 */
data class Price(
    @SerializedName("price") val price: Double,
    @SerializedName("min") val min: Double,
    @SerializedName("max") val max: Double,
    @SerializedName("comp_price") val compPrice: Double,
    @SerializedName("pricing_unit") val pricingUnit: String?,
    @SerializedName("package_size") val packageSize: Double,
    @SerializedName("comp_unit") val compUnit: String?,
    @SerializedName("price_vat") val priceVat: Double,
    @SerializedName("vat_percentage") val vatPercentage: Int,
    @SerializedName("unit_of_measure")val unitOfMeasure: String?,
    @SerializedName("scale_product")val scaleProduct: Boolean,
    @SerializedName("sales_restriction")val salesRestriction: String,
    @SerializedName("pos_info_text")val posInfoText: String,
    @SerializedName("vat_rate")val vatRate: Double,
    @SerializedName("vat_class")val vatClass: Int,
    @SerializedName("age_limit")val ageLimit: Int,
    @SerializedName("total_deposit")val totalDeposit: Double?,
    @SerializedName("segment_campaigns")val segmentCampaigns: List<Any>,
    @SerializedName("price_w_tax")val priceWTax: Double,
    @SerializedName("comp_price_w_tax")val compPriceWTax: Double,
    @SerializedName("currency")val currency: String,
    @SerializedName("formatted")val formatted: Boolean,
    @SerializedName("last_indexed_at")val lastIndexedAt: String,
    @SerializedName("store_ext_id")val storeExtId: String,
    @SerializedName("in_selection")val inSelection: Boolean,
    @SerializedName("total_price")val totalPrice: Double,
    @SerializedName("total_price_vat")val totalPriceVat: Double,
    @SerializedName("products_total_price")val productsTotalPrice: Double,
    @SerializedName("products_total_price_vat")val productsTotalPriceVat: Double,
    @SerializedName("discounts")val discounts: List<Discount>,
    @SerializedName("delivery_fees")val deliveryFees: List<DeliveryFee>,
    @SerializedName("packaging_fees")val packagingFees: List<PackagingFee>
):Serializable
