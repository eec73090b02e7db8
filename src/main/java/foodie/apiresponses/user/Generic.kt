/*
 * Wraps the products array of a response as Entry objects.
 */
package foodie.apiresponses.user

import com.google.gson.annotations.SerializedName
import foodie.apiresponses.entry.Entry

data class Generic(@SerializedName("products")
                   val products: List<Entry>)
