/*
 * Read-only Gson record of one product's store locations, last index time, store external id and
 * visibility.
 */
package foodie.apiresponses.search

import com.google.gson.annotations.SerializedName

import foodie.apiresponses.cart.ProductLocation

import java.io.Serializable

/**
 * Because it is Serializable, Java serialization also requires each ProductLocation in the list to
 * be serializable.
 */
data class StoreProduct(
        @SerializedName("product_locations")
        val productLocations: List<ProductLocation>,
        @SerializedName("last_indexed_at")
        val lastIndexedAt: String,
        @SerializedName("store_ext_id")
        val storeExtId: String,
        @SerializedName("visible")
        val visible: Boolean
) : Serializable
