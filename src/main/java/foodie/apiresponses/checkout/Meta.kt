/*
 * Gson-mapped wrapper carrying the pagination object found under the "pagination" key.
 */
package foodie.apiresponses.checkout

import com.google.gson.annotations.SerializedName

data class Meta(
    @SerializedName("pagination")
    val pagination: Pagination
)
