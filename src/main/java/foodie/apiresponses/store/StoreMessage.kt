/*
 * Maps the JSON keys "stores" and "store_list" onto the stores and favoriteStoresList lists of a
 * store payload.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class StoreMessage (@SerializedName("stores") val stores : List<Store>,
                         @SerializedName("store_list") val favoriteStoresList: List<SelectedStoreMessage>)
