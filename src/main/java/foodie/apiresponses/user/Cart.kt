/*
 * Wraps the list of Entry items that the JSON sends under the products key.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import foodie.apiresponses.entry.Entry

data class Cart(@SerializedName("products") val products: List<Entry>)
