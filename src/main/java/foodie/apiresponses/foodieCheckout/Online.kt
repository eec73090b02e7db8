/*
 * Gson maps a JSON object with id, type, name and grace_days onto these mutable fields.
 */
package foodie.apiresponses.foodieCheckout

import com.google.gson.annotations.SerializedName

data class Online(
    @SerializedName("id")
    var id: Int,
    @SerializedName("type")
    var type: Int,
    @SerializedName("name")
    var name: String,
    @SerializedName("grace_days")
    var graceDays: Int
)
