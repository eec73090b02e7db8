/*
 * Wraps a response's pagination object, reusing Pagination from the checkout package.
 */
package foodie.apiresponses.store

import com.google.gson.annotations.SerializedName
import foodie.apiresponses.checkout.Pagination

data class Meta(

    @field:SerializedName("pagination")
    val pagination: Pagination
)
