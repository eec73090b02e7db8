/*
 * Gson-bound response envelope whose category payload sits under the JSON key "message", beside
 * status and trId.
 */
package foodie.apiresponses.category

import com.google.gson.annotations.SerializedName

data class CategoryResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val categoryData: CategoryData,
    @SerializedName("trId")
    val trId: String
)
