/*
 * Holds the collection_stores list of CollectionStore entries that Gson reads from a response.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class Message(

	@field:SerializedName("collection_stores")
	var collectionStores: List<CollectionStore>
)
