/*
 * Wraps the store found under the selected-store reply's message key.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName

data class SelectedStoreMessage(
    @SerializedName("store") val store: Store
)
